/*
 * A small JSON-over-HTTP client with an optional bearer token; error replies become ApiException.
 */
package com.caldalin.networks.core.net

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Minimal JSON-over-HTTP client on HttpURLConnection. Every call returns the reply body as text;
 * a non-2xx reply becomes [ApiException] with the server's `detail` and any wait it reported.
 */
class JsonHttp {
    /**
     * Public so callers can decode reply text with the same settings; fields a reply has beyond
     * the target class are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }

    suspend fun get(url: String, token: String? = null): String = send("GET", url, null, token)

    suspend fun post(url: String, body: String, token: String? = null): String = send("POST", url, body, token)

    suspend fun patch(url: String, body: String, token: String? = null): String = send("PATCH", url, body, token)

    /**
     * Runs the whole exchange on Dispatchers.IO and returns the body text of a 2xx reply. A
     * non-2xx reply throws ApiException, and connection or read failures surface as the
     * connection's own exceptions.
     */
    private suspend fun send(method: String, url: String, body: String?, token: String?): String =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                try {
                    conn.requestMethod = method
                } catch (e: ProtocolException) {
                    // The JDK's HttpURLConnection refuses PATCH: send it as POST with the override
                    // header the server honours.
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("X-HTTP-Method-Override", method)
                }
                conn.setRequestProperty("Accept", "application/json")
                // A null or blank token sends no Authorization header, so the same call serves
                // both signed-out and signed-in requests.
                if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because reading the code is
                    // what completes the request.
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // errorStream can be null when an error reply has no body, so the safe call turns
                // that case into an empty text.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (code !in 200..299) throw error(code, text, conn.getHeaderField("Retry-After"))
                text
            } finally {
                // Runs on success and on every throw, including the ApiException thrown above, so
                // the header read for it happens before this.
                conn.disconnect()
            }
        }

    private fun error(code: Int, text: String, retryAfterHeader: String?): ApiException {
        // A body that is not JSON, or not a JSON object, leaves obj null, so detail becomes "" and
        // only the header can supply a wait.
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val detail = (obj?.get("detail") as? JsonPrimitive)?.content ?: ""
        // The header wins over the body's retry_after. A header that is not a number, such as an
        // HTTP date, gives null and falls back to the body.
        val seconds = retryAfterHeader?.trim()?.toDoubleOrNull()
            ?: (obj?.get("retry_after") as? JsonPrimitive)?.doubleOrNull
        // Example: a seconds value of 2.5 gives now + 2500 ms. A zero, negative or missing value
        // gives 0, which callers read as no wait.
        val retryAt = if (seconds != null && seconds > 0) System.currentTimeMillis() + (seconds * 1000).toLong() else 0L
        return ApiException(code, detail, retryAt)
    }
}
