/*
 * Declares a native decrypt that takes two integer arrays and a length.
 */
package com.lorrovia.core.helper

object EncryptionDecryption {
  external fun decrypt(enc: IntArray, temp: IntArray, length:  Int): String
}
