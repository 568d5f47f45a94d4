/*
 * Each call starts its own coroutine on the main dispatcher, so the callback runs on the main
 * thread, and onNetworkError is never called. The scope is not kept anywhere, so the caller cannot
 * cancel a lookup that has already started.
 */
package com.lorrovia.sdk.android.data.remote

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.models.AccessToken
import com.lorrovia.sdk.android.AtomManager
import com.lorrovia.sdk.android.Errors
import com.lorrovia.sdk.android.data.callbacks.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Gets the access token from the core (cached, refreshed or fetched, switching base URLs on
 * request failures) and reports it on the main thread. Every failure is an error, a request
 * failure as 5002 (the server search then redials from the local inventory), non-SDK exceptions
 * wrapped as 5003.
 */
class Authentication {

    fun authenticate(callback: Callback<AccessToken>) {
        CoroutineScope(Dispatchers.Main).launch {
            // onSuccess runs after the try, so an exception thrown inside the callback is not
            // caught and reported a second time through onError.
            val token = try {
                AtomManager.getInstance().getAccessToken()
            } catch (e: AtomException) {
                callback.onError(e)
                return@launch
            } catch (e: Exception) {
                callback.onError(AtomException(5003, Errors.getErrorMessage(5003), e))
                return@launch
            }
            callback.onSuccess(token)
        }
    }
}
