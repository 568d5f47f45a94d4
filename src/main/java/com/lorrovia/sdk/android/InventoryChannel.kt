/*
 * Describes one channel from the inventory: its id, name, icon and link, its protocol mapping,
 * sort order, recommended protocol and per-platform package names. Unlike the other inventory
 * models here, this class is public.
 */
package com.lorrovia.sdk.android

import com.google.gson.annotations.SerializedName
import com.squareup.moshi.Json

class InventoryChannel {
    @SerializedName("id")
    @Json(name = "id")
    var id: Int? =  0

    @SerializedName("name")
    @Json(name = "name")
    var name: String? =   null

    @SerializedName("icon_url")
    @field:Json(name = "icon_url")
    var iconUrl: String? =  null

    /**
     * Filled from the "channel_url" key even though the property is named url.
     */
    @SerializedName("channel_url")
    @field:Json(name = "channel_url")
    var url: String? =  null

    @SerializedName("protocols")
    @field:Json(name = "protocols")
    val protocolMapping: List<InventoryProtocolMap>? = null

    /**
     * A missing order reads as 0, so unordered channels sort together at 0.
     */
    @SerializedName("order")
    @Json(name = "order")
    var order: Int? = 0

    /**
     * This field is non-null and defaults to "", so an absent recommended protocol shows as an
     * empty string, not null.
     */
    @SerializedName("recommended_protocol")
    @field:Json(name = "recommended_protocol")
    var recommendedProtocol:String = ""

    /**
     * Each package name stays null for a platform the payload leaves out.
     */
    @SerializedName("package_name_android")
    @field:Json(name = "package_name_android")
    val packageNameAndroid: String? = null

    @SerializedName("package_name_android_tv")
    @field:Json(name = "package_name_android_tv")
    val packageNameAndroidTv: String? = null

    @SerializedName("package_name_amazon_fs")
    @field:Json(name = "package_name_amazon_fs")
    val packageNameAmazonFireStick: String? = null
}
