/*
 * Holds an outcome, either Success carrying data or Error carrying an exception.
 */
package com.lorrovia.core.models

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
