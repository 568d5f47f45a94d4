/*
 * Holds one data center entry read from JSON by Gson or Moshi, plus the reachable and responseTime
 * values, which carry no JSON annotations. Two entries are equal when their ids match.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

internal class InventoryDataCenter {
  @SerializedName("id")
  @Json(name = "id")
  var id: Int? = 0

  @SerializedName("name")
  @Json(name = "name")
  var name: String? = null

  @SerializedName("ping_ip_address")
  @field:Json(name = "ping_ip_address")
  var pingIpAddress: String? = null

  @SerializedName("host_name")
  @field:Json(name = "host_name")
  var hostName: String? = null

  var reachable = false

  var responseTime: Int = 0

  /**
   * Equality uses only id; null or an object of another type is never equal.
   */
  override fun equals(other: Any?): Boolean {
    return other is InventoryDataCenter && id == other.id
  }

  override fun hashCode(): Int {
    // A null id hashes to 0, so two entries with null ids stay consistent with equals, which
    // treats them as equal.
    return id ?: 0
  }
}
