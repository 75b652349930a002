/*
 * Sends a pairing request to a host over plain HTTP and returns either the decoded response or a
 * PairingException. pair encodes the request as JSON and runs the blocking OkHttp call on the IO
 * dispatcher. Connection failures become HostUnreachable, and error statuses map to
 * PairingException subclasses, preferring the server's detail text when it parses. A success body
 * is decoded into PairResponseDto.
 */
package com.velnovio.android.data.remote

import com.velnovio.android.data.remote.dto.PairErrorDto
import com.velnovio.android.data.remote.dto.PairRequestDto
import com.velnovio.android.data.remote.dto.PairResponseDto

import java.io.IOException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/**
 * Internal, so visible across the module; it sets the Content-Type of the pairing POST body.
 */
internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** Calls the host's pairing endpoint. */
class PairingRemoteDataSource @Inject constructor(
    private val httpClient: OkHttpClient,
    private val json: Json,
) {
    suspend fun pair(
        ip: String,
        port: Int,
        pairingToken: String,
        androidDeviceId: String,
        androidDeviceName: String,
    ): PairResponseDto = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            PairRequestDto.serializer(),
            PairRequestDto(
                pairing_token = pairingToken,
                android_device_id = androidDeviceId,
                android_device_name = androidDeviceName,
            ),
        )
        val request = Request.Builder()
            .url("http://$ip:$port/pairing/pair")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        Timber.i("Pairing with host %s:%s", ip, port)
        // Only an IOException becomes HostUnreachable; any other exception from execute propagates
        // unchanged.
        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            Timber.w(e, "Host %s:%s unreachable", ip, port)
            throw PairingException.HostUnreachable(e)
        }

        // use closes the response on every path, including the throws below. A missing body
        // becomes an empty string, which then fails to decode.
        response.use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val detail = try {
                    json.decodeFromString(PairErrorDto.serializer(), raw).detail
                } catch (e: Exception) {
                    null
                }

                Timber.w("Pairing rejected by host: HTTP %s %s", resp.code, detail ?: raw)
                // Order matters: 410, 403 and 408 are checked before the 400..499 range, so 408
                // yields TokenExpiredOrUsed rather than InvalidPayload. 5xx and any other
                // unsuccessful code fall to ServerError.
                throw when (resp.code) {
                    410 -> PairingException.TokenExpiredOrUsed(
                        detail ?: "Pairing code has expired. Generate a new one on the PC."
                    )
                    403 -> PairingException.InvalidPayload(
                        detail ?: "Pairing was denied by the PC user."
                    )
                    408 -> PairingException.TokenExpiredOrUsed(
                        detail ?: "Pairing confirmation timed out. Try again."
                    )
                    in 400..499 -> PairingException.InvalidPayload(
                        detail ?: "Invalid pairing code."
                    )
                    else -> PairingException.ServerError(
                        detail ?: "The Windows PC reported an error (HTTP ${resp.code})."
                    )
                }
            }
            // A success body that fails to parse is reported as Unknown rather than as a server
            // error.
            try {
                json.decodeFromString(PairResponseDto.serializer(), raw)
            } catch (e: Exception) {
                Timber.e(e, "Malformed success response from host")
                throw PairingException.Unknown(e)
            }
        }
    }
}
