/*
 * Read-only default country entry parsed from JSON, with id starting at 0 and name and country as
 * empty strings.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryDefaultCountry {
  @SerializedName("id")
  @Json(name = "id")
  val id: Int? = 0

  @SerializedName("name")
  @Json(name = "name")
  val name: String = ""

  @SerializedName("country")
  @Json(name = "country")
  val country: String = ""
}
