/*
 * Parses a JSON string into a model using a Moshi adapter built from the given type. Every failure
 * is reported as an AtomException: a null response gives 7503, and a null or failed parse gives
 * 5005.
 */
package com.lorrovia.core.helper

import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomException
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

import java.lang.reflect.ParameterizedType

object Utilities {

  /**
   * Method to map json to model class
   */
  @Throws(AtomException::class)
  fun <T> mapModel(t: T, response: String?, type: ParameterizedType): T {
    try {
      // A new Moshi instance is built on each call, so nothing is kept between parses.
      val moshi = Moshi.Builder().build()
      val jsonAdapter: JsonAdapter<T> = moshi.adapter(type)
      // The literal JSON "null" parses to null, which is reported as 5005, not 7503.
      return jsonAdapter.fromJson(response
        ?: throw AtomException(Errors.CommonErrorCodes.Rresponse_Is_Null_7503,
          Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Rresponse_Is_Null_7503), null)) ?: throw AtomException(
        Errors.CommonErrorCodes.Access_Token_Parsing_Error_5005,
        Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Access_Token_Parsing_Error_5005), null)
    } catch (e: AtomException) {
      // This rethrow keeps the 7503 and 5005 codes from being replaced by the generic catch below.
      throw e
    } catch (e: Exception) {
      // Any other failure, including unparseable JSON, surfaces as 5005 with no cause attached.
      throw AtomException(Errors.CommonErrorCodes.Access_Token_Parsing_Error_5005,
        Errors.getCommonErrorMessage(Errors.CommonErrorCodes.Access_Token_Parsing_Error_5005), null)
    }
  }
}
