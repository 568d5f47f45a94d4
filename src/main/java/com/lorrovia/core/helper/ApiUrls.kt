/*
 * Holds the server base URL and endpoint paths, all reassignable at runtime.
 */
package com.lorrovia.core.helper

object ApiUrls {
  var BASE_URL = "https://vpn-api.example/"
  var URL_ACCESS_TOKEN = "auth/v1/accessToken"
  var URL_INVENTORY = "bpc/v3/reseller/inventory/"
}
