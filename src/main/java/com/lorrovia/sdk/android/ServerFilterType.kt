/*
 * Server filter types. Each constant maps to its lowercase JSON name in Gson, and toString returns
 * that same lowercase string.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName

enum class ServerFilterType {
  /**
   * For including particular server
   */
  @SerializedName("include")
  INCLUDE {
    override fun toString(): String {
      return "include"
    }
  },
    /**
     * For excluding particular server
     */
    @SerializedName("exclude") EXCLUDE {
    override fun toString(): String {
      return "exclude"
    }
  }
}
