/*
 * Holds a nullable integer timestamp for locally stored data.
 */
package com.lorrovia.core.models

open class Timestamp {
    var localDataTimestamp: Int? = null
}
