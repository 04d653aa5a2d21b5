/*
 * Wraps one OkHttp client with 10-second connect and read timeouts, running its blocking calls on
 * the IO dispatcher. get returns the body text of a successful response, while postJson sends a
 * JSON string and ignores the response body. Both throw IllegalStateException with the status code
 * on any unsuccessful response.
 */
package com.apps.bisonvpn.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)

            headers.forEach { (key, value) ->
                request.addHeader(key, value)
            }

            val response = client.newCall(request.build()).execute()
            // use closes the response on every path, including the thrown status error.
            response.use { payload ->
                if (!payload.isSuccessful) {
                    throw IllegalStateException("HTTP ${payload.code}")
                }
                // A null body is thrown as an error instead of being returned as an empty string.
                payload.body?.string() ?: throw IllegalStateException("Empty body")
            }
        }
    }

    suspend fun postJson(url: String, json: String) {
        withContext(Dispatchers.IO) {
            // Body without a media type; the content type is set as a request header instead.
            val body = json.toRequestBody()
            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/json")
                .build()
            val response = client.newCall(request).execute()
            // Only the status is checked; the body is closed unread.
            response.use { payload ->
                if (!payload.isSuccessful) {
                    throw IllegalStateException("HTTP ${payload.code}")
                }
            }
        }
    }
}
