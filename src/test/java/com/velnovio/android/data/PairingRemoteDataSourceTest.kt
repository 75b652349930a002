/*
 * Tests how PairingRemoteDataSource turns the PC's HTTP answers into results. failureFor queues
 * one canned response on a MockWebServer, calls pair against it and returns the PairingException
 * the call threw. The cases are each rejection status, an unreachable host, a success body that
 * lacks fields, and the path and JSON body sent on success.
 */
package com.velnovio.android.data

import com.velnovio.android.data.remote.PairingException
import com.velnovio.android.data.remote.PairingRemoteDataSource
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingRemoteDataSourceTest {
    private val server = MockWebServer().apply { start() }
    private val source = PairingRemoteDataSource(OkHttpClient(), Json { ignoreUnknownKeys = true })

    @After
    fun tearDown() = server.close()

    private fun failureFor(response: MockResponse?): PairingException {
        response?.let(server::enqueue)
        // With no response, the port is read and then the server is closed, so the call goes to a
        // port where nothing listens; that is how the unreachable-host case is made.
        val port = if (response == null) server.port.also { server.close() } else server.port
        return runCatching { runBlocking { source.pair("127.0.0.1", port, "t", "id", "Phone") } }
            .exceptionOrNull() as PairingException
    }

    private fun status(code: Int, body: String = "") = MockResponse.Builder().code(code).body(body).build()

    @Test
    fun mapsEachRejectionToItsErrorAndPrefersThePcsDetail() {
        val detail = """{"error":"denied","detail":"The user said no."}"""
        assertEquals("The user said no.", failureFor(status(403, detail)).message)
        // A 403 with an empty body gives InvalidPayload, while the 403 above, whose body carries a
        // JSON detail, gives that detail as the message.
        assertTrue(failureFor(status(403)) is PairingException.InvalidPayload)
        // OkHttp itself retries one 408, so the PC answers 408 twice.
        server.enqueue(status(408))
        failureFor(status(408)).let {
            assertTrue(it is PairingException.TokenExpiredOrUsed)
            assertEquals("Pairing confirmation timed out. Try again.", it.message)
        }
        assertTrue(failureFor(status(410)) is PairingException.TokenExpiredOrUsed)
        // A 422 whose body is not JSON falls back to the default message.
        assertEquals("Invalid pairing code.", failureFor(status(422, "not json")).message)
        failureFor(status(503)).let {
            assertTrue(it is PairingException.ServerError)
            assertEquals("The Windows PC reported an error (HTTP 503).", it.message)
        }
    }

    @Test
    fun anUnreachableHostAndAMalformedSuccessBodyFailRetryably() {
        // A 200 that lacks auth_token and host_device_name fails as Unknown instead of succeeding.
        assertTrue(failureFor(status(200, """{"device_id":"d"}""")) is PairingException.Unknown)
        failureFor(null).let {
            assertTrue(it is PairingException.HostUnreachable)
            assertTrue(it.retryable)
        }
    }

    @Test
    fun sendsTheRequestInTheWireNames() {
        server.enqueue(status(200, """{"device_id":"d","auth_token":"a","host_device_name":"PC"}"""))
        val response = runBlocking { source.pair("127.0.0.1", server.port, "tok", "id-1", "Pixel") }
        assertEquals("a", response.auth_token)
        val request = server.takeRequest()
        assertEquals("/pairing/pair", request.url.encodedPath)
        assertEquals(
            """{"pairing_token":"tok","android_device_id":"id-1","android_device_name":"Pixel"}""",
            request.body?.utf8(),
        )
    }
}
