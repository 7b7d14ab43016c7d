/*
 * Turns user input (a deep link, a full http(s) address, or a bare token) into a bootstrap URL,
 * downloads it with GET and parses the JSON body. fetchEnvelope resolves the URL first, and fetch
 * keeps only the parsed payload.
 */
package ru.minovel.vpn

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder

object BootstrapRepository {
    private const val DEFAULT_BASE = "https://bootstrap.example/app/v1/bootstrap/"

    /**
     * For example, input abc becomes DEFAULT_BASE plus abc, and an http(s) address has /app/start/
     * replaced by /app/v1/bootstrap/.
     */
    fun resolveBootstrapUrl(rawInput: String): String {
        val input = rawInput.trim()
        // An empty result makes fetchEnvelope throw.
        if (input.isBlank()) return ""
        // Deep link: the actual address is carried in the "url" query parameter
        if (input.startsWith("minovel://")) {
            val uri = URI(input)
            val params = (uri.rawQuery ?: "")
                .split("&")
                .mapNotNull {
                    val parts = it.split("=", limit = 2)
                    // Pairs without = or with an empty key are dropped, and toMap keeps the last
                    // of any duplicate keys.
                    if (parts.size != 2 || parts[0].isEmpty()) null else parts[0] to URLDecoder.decode(parts[1], "UTF-8")
                }
                .toMap()
            // A missing url parameter resolves to an empty string.
            return resolveBootstrapUrl(params["url"] ?: "")
        }
        return when {
            input.startsWith("http://") || input.startsWith("https://") -> input.replace("/app/start/", "/app/v1/bootstrap/")
            else -> DEFAULT_BASE + input
        }
    }

    fun fetchEnvelope(rawInput: String): BootstrapEnvelope {
        val bootstrapUrl = resolveBootstrapUrl(rawInput)
        if (bootstrapUrl.isBlank()) {
            throw IllegalArgumentException("Введите onboarding URL, bootstrap URL или token/slug.")
        }
        val conn = (URL(bootstrapUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Timeouts are in milliseconds, so 8 s to connect and 10 s per read.
            connectTimeout = 8000
            readTimeout = 10000
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = true
        }
        return try {
            val code = conn.responseCode
            val body = if (code in 200..299) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // errorStream can be null, and then only the status code is reported.
                val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                throw IllegalStateException("Bootstrap HTTP $code${if (err.isBlank()) "" else ": $err"}")
            }
            BootstrapEnvelope(
                resolvedUrl = bootstrapUrl,
                rawJson = body,
                payload = BootstrapParser.parse(body),
            )
        } finally {
            // Runs in finally, so the connection is released after success and after any thrown
            // error, including a parse failure.
            conn.disconnect()
        }
    }

    fun fetch(rawInput: String): BootstrapPayload = fetchEnvelope(rawInput).payload
}
