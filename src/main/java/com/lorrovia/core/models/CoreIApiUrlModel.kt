/*
 * Holds the primary and secondary base addresses and relative endpoint paths; only urlInventory is
 * not an interface override.
 */
package com.lorrovia.core.models

class CoreIApiUrlModel : IApiUrlModel {
    override var baseUrl: String = "https://primary-api.example/"
    override var secondaryBaseUrl: String = "https://secondary-api.example/"
    override var authAccessToken: String = "auth/v1/accessToken"
    var urlInventory:String= "bpc/v3/reseller/inventory/"


}
