/*
 * Deprecated exception holding a mutable error code and an optional cause, but no message.
 */
package com.lorrovia.core.exceptions

@Deprecated("This class will no longer available in next version, use AtomException")
open class AtomCoreException(var errorCode: Int, var exception: Exception?) : Exception() {

}
