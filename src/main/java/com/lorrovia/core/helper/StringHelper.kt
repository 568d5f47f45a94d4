/*
 * Turns the native mpKey string into two integer arrays and passes them to native decrypt, keeping
 * the result after the first call.
 */
package com.lorrovia.core.helper

import kotlin.jvm.JvmStatic

object StringHelper {
  /**
   * lazy runs the decryption only once, on the first getMixpanelKeyProduction call.
   */
  private val MPKeyProduction = lazy { getDecryptedString(StringsValues.mpKey) }

  @JvmStatic
  fun getMixpanelKeyProduction(): String{
    return "${MPKeyProduction.value}"
  }

  private fun convertToIntArray(str: List<String>): IntArray {
    val reult = IntArray(str.size)
    for (index in str.indices) {
      reult[index] = Integer.parseInt(str[index])
    }
    return reult
  }

  private fun getDecryptedString(encrypted: String): String {
    // The split is literal, not a regex. For example, "1 2==|==3 4" gives [1, 2] and [3, 4], with
    // length 2.
    val temp = encrypted.split("==|==")
    val first = temp[0].split(" ")
    val second = temp[1].split(" ")
    return EncryptionDecryption.decrypt(convertToIntArray(first), convertToIntArray(second),
      convertToIntArray(second).size)
  }
}
