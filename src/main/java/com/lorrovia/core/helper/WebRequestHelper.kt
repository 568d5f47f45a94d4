/*
 * Builds one Retrofit-backed INetworkApi for each WebRequestHelper instance and exposes suspend
 * get and post wrappers around it. Both wrappers await the deferred result from the coroutine call
 * adapter. Any exception thrown while calling or awaiting becomes an AtomAPIException with code
 * 1003, and the original exception is kept as its cause.
 */
package com.lorrovia.core.helper

import com.lorrovia.core.errors.Errors
import com.lorrovia.core.exceptions.AtomAPIException
import com.lorrovia.core.iNetwork.INetworkApi
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import org.koin.core.KoinComponent

import retrofit2.Response
import retrofit2.Retrofit

class WebRequestHelper : KoinComponent {
  /**
   * Method to create BPC server retrofit instance.
   */
  private fun makeRetrofitServiceForAtomCore(): INetworkApi {
    // Connect, read and write timeouts are each 60 seconds, and the client has no response cache.
    val okHttpClient = OkHttpClient().newBuilder()
      .connectTimeout(60, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .cache(null)
    // The builder is passed through Tls12SocketFactory.enableTls12OnPreLollipop before build, so
    // that step shapes the final client.
    val retrofit: Retrofit = Retrofit.Builder()
      .baseUrl("http://google.com")
      .addCallAdapterFactory(CoroutineCallAdapterFactory())
      .client(Tls12SocketFactory.enableTls12OnPreLollipop(okHttpClient).build())
      .build()

    // This runs during construction, because the networkApi initializer calls it.
    return retrofit.create(INetworkApi::class.java)
  }

  // Initialize network service here
  val networkApi: INetworkApi = makeRetrofitServiceForAtomCore()

  /*Network call using GET method for further network calls */
  @Throws(AtomAPIException::class)
  suspend fun get(url: String, params: HashMap<String, String>,
    header: HashMap<String, String>): Response<ResponseBody> {
    try {
      // Non-2xx HTTP statuses come back as a Response. Only exceptions reach the catch.
      return networkApi.callGetRequest(url, params, header).await()
    } catch (t: Exception) {
      throw AtomAPIException(Errors.NetworkErrorCodes.Web_Client_Exception_1003,
        Errors.getNetworkErrorMessage(Errors.NetworkErrorCodes.Web_Client_Exception_1003), t)
    }
  }

  /*Network call using POST method for further network calls */
  @Throws(AtomAPIException::class)
  suspend fun post(url: String, params: HashMap<String, String>,
    header: HashMap<String, String>): Response<ResponseBody> {
    try {
      // Sends url, params and headers, and wraps failures as 1003.
      return networkApi.callPostRequest(url, params, header).await()
    } catch (t: Exception) {
      throw AtomAPIException(Errors.NetworkErrorCodes.Web_Client_Exception_1003,
        Errors.getNetworkErrorMessage(Errors.NetworkErrorCodes.Web_Client_Exception_1003), t)
    }
  }
}
