/*
 * Exposes mpKey through a getter whose body lives in native code.
 */
package com.lorrovia.core.helper

object StringsValues {
  val mpKey: String
    external get
}
