/*
 * Holds a user's package id as a read-only nullable string that starts as null.
 */
package com.lorrovia.core.models

class User {
    val packageId: String? = null
}
