/*
 * Drives Manager's access token flow, WebRequestHelper.post, model equality and pingCountries
 * against one MockWebServer per test. manager() points both the primary and the secondary base URL
 * at that server, the secondary under /second/, and can also set a configured base URL on
 * AtomConfiguration. The token tests then read the paths and form bodies of the recorded requests
 * in order, which shows the grant that was sent and the URL that was tried.
 */
package com.lorrovia.core

import com.lorrovia.core.exceptions.AtomException
import com.lorrovia.core.extensions.pingCountries
import com.lorrovia.core.helper.WebRequestHelper
import com.lorrovia.core.models.AtomConfiguration
import com.lorrovia.core.models.Channel
import com.lorrovia.core.models.CoreIApiUrlModel
import com.lorrovia.core.models.Country
import com.lorrovia.core.models.DataCenter
import com.lorrovia.core.models.Protocol
import com.lorrovia.core.models.Purpose
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManagerTest {

    /**
     * Started when the instance is built so that url() already works in manager() and in the
     * tests; tearDown shuts it down.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /**
     * A token reply whose header carries the given response code. The default expiry is 3600; the
     * tests pair an expiry of 0 with a short sleep so the next getAccessToken finds the token
     * expired.
     */
    private fun token(code: Int, expiry: Int = 3600) = MockResponse().setBody(
        """{"header":{"response_code":$code,"message":"msg $code"},
           "body":{"accessToken":"tok$code","refreshToken":"ref","expiry":$expiry,"resellerId":"7"}}""")

    private fun manager(configured: URL?): Manager = Manager().apply {
        apiUrlModel = CoreIApiUrlModel().apply {
            baseUrl = server.url("/").toString()
            secondaryBaseUrl = server.url("/second/").toString()
        }
        // With configured null no base URL is set, so only the URL model's primary and secondary
        // are tried.
        atomConfig = AtomConfiguration.Builder("the-secret").apply { configured?.let { setBaseUrl(it) } }.build()
    }

    @Test
    fun firstTokenThenRefreshOfTheExpiredToken() = runBlocking {
        // The first reply expires at once, and the second is what the refresh receives.
        server.enqueue(token(1, expiry = 0))
        server.enqueue(token(1))
        val manager = manager(server.url("/").toUrl())

        assertEquals("tok1", manager.getAccessToken().accessToken)
        val first = server.takeRequest()
        assertEquals("/auth/v1/accessToken", first.path)
        assertEquals("grantType=secret&secretKey=the-secret", first.body.readUtf8())

        // The 5 ms pause moves the clock past the zero expiry.
        Thread.sleep(5)
        manager.getAccessToken()
        // The refresh grant sends back refreshToken ref from the first reply along with the
        // secret.
        assertEquals("grantType=refresh&secretKey=the-secret&refreshToken=ref", server.takeRequest().body.readUtf8())
    }

    @Test
    fun expiredTokenWithoutRefreshTokenIsRenewedWithTheSecret() = runBlocking {
        // This body has no refreshToken, so once it expires the secret grant is the only way to
        // renew.
        server.enqueue(MockResponse().setBody("""{"header":{"response_code":1,"message":"ok"},"body":{"accessToken":"old","expiry":0}}"""))
        server.enqueue(token(1))
        val manager = manager(null)
        manager.getAccessToken()
        Thread.sleep(5)

        assertEquals("tok1", manager.getAccessToken().accessToken)
        // Discards the first request so that the next takeRequest reads the renewal.
        server.takeRequest()
        assertEquals("grantType=secret&secretKey=the-secret", server.takeRequest().body.readUtf8())
    }

    @Test
    fun postSendsTheCallersHeaders() = runBlocking {
        server.enqueue(MockResponse())
        WebRequestHelper().post(server.url("/p").toString(), hashMapOf("a" to "1"), hashMapOf("Authorization" to "Bearer t"))
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun equalModelsHashAlikeAndDifferFromOtherTypes() {
        // Two channels with id 3 but different names make one set entry, so name plays no part in
        // their equality.
        assertEquals(1, hashSetOf(Channel().apply { id = 3; name = "a" }, Channel().apply { id = 3; name = "b" }).size)
        assertEquals(1, hashSetOf(Protocol().apply { protocol = "IKEV" }, Protocol().apply { protocol = "IKEV" }).size)
        assertEquals(1, hashSetOf(Purpose().apply { id = 4 }, Purpose().apply { id = 4 }).size)
        // indexOf finds the new Country at index 2 and not the default Purpose at 1, so models of
        // different types are never equal even with all fields at their defaults.
        assertEquals(2, listOf("x", Purpose(), Country()).indexOf(Country()))
        assertFalse(Purpose().equals(null))
    }

    @Test
    fun fallsBackFromConfiguredUrlToPrimaryThenSecondary() = runBlocking {
        // Binding port 0 and closing the socket gives a local port with no listener, so the
        // configured URL fails to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The configured URL never reaches the server. The primary answers 500 and the secondary
        // answers with a token, so the two paths below show the order primary, then secondary.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(token(1))
        val manager = manager(URL("http://127.0.0.1:$closedPort/"))

        assertEquals("tok1", manager.getAccessToken().accessToken)
        assertEquals("/auth/v1/accessToken", server.takeRequest().path)
        assertEquals("/second/auth/v1/accessToken", server.takeRequest().path)
    }

    @Test
    fun headerErrorSurfacesAsGeneralTokenErrorWithoutFallback() = runBlocking {
        // 4001 arrives in a successful HTTP reply's header, so it is an API error rather than a
        // transport failure.
        server.enqueue(token(4001))
        try {
            manager(null).getAccessToken()
            fail()
        } catch (e: AtomException) {
            // The caller sees 5003 wrapping the header's 4001, and the single request shows no
            // fallback URL was tried.
            assertEquals(5003, e.code)
            assertEquals(4001, (e.exception as AtomException).code)
            assertEquals(1, server.requestCount)
        }
    }

    @Test
    fun pingCountriesPutsReachableFirst() {
        val unreachable = Country().apply { country = "AA"; dataCenters = listOf(DataCenter().apply { id = 1; hostName = "127.0.0.1" }) }
        val reachable = Country().apply {
            country = "BB"
            dataCenters = listOf(DataCenter().apply { id = 2; hostName = "us2.example"; pingIpAddress = "127.0.0.1" })
        }
        // The callback can come from another thread, so the latch holds the test until it fires,
        // for up to 10 s.
        val done = CountDownLatch(1)
        var result: List<Country> = emptyList()
        listOf(unreachable, reachable).pingCountries({ result = it; done.countDown() }, { fail(it.message) })

        // The await result is not checked; after a timeout result stays empty and the assertion
        // below fails.
        done.await(10, TimeUnit.SECONDS)
        assertEquals(listOf("BB", "AA"), result.map { it.country })
    }
}
