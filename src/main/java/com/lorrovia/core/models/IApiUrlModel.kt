/*
 * Read-only view of three address strings, each supplied by an implementation.
 */
package com.lorrovia.core.models

/**
 * The base URLs and the access-token path that Manager reads for its token requests.
 */
interface IApiUrlModel {
    val baseUrl: String
    val secondaryBaseUrl: String
    val authAccessToken: String
}
