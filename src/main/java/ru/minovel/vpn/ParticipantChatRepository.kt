/*
 * Talks to a JSON chat HTTP API. `fetch` pulls a page of messages and `send` posts one, and both
 * go through `requestJson`, which opens an `HttpURLConnection`, writes an optional UTF-8 body, and
 * returns the parsed object or throws on a non-2xx status. Each message object is mapped to a
 * `ParticipantChatMessage`, with defaults for missing fields and `sent_at` reformatted into the
 * device's local time. `fetch` also returns a `latestId`, which a caller can pass back as
 * `sinceId` to ask only for later messages.
 */
package ru.minovel.vpn

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ParticipantChatRepository {
    /**
     * Shared by every `formatSentAt` call; it renders day.month hour:minute in the device's
     * default time zone.
     */
    private val messageTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd.MM HH:mm", Locale("ru"))
            .withZone(ZoneId.systemDefault())

    fun fetch(apiUrl: String, sinceId: Long = 0L): ParticipantChatSnapshot {
        // Appends to a query string the URL already has, so "…/chat?room=1" becomes
        // "…/chat?room=1&limit=60".
        val separator = if (apiUrl.contains("?")) "&" else "?"
        // A positive `sinceId` asks for up to 100 messages after that id; zero or a negative value
        // requests the initial page, capped at 60.
        val url = if (sinceId > 0) {
            "$apiUrl${separator}since_id=$sinceId&limit=100"
        } else {
            "$apiUrl${separator}limit=60"
        }
        val json = requestJson("GET", url, body = null)
        val room: JSONObject? = json.optJSONObject("room")
        val participant: JSONObject? = json.optJSONObject("participant")
        val messages: List<ParticipantChatMessage> = json.optJSONArray("messages")
            .toList { it.toParticipantChatMessage() }

        return ParticipantChatSnapshot(
            roomTitle = room?.optString("title").orEmpty().ifBlank { "Чат компании" },
            participantDisplayName = participant?.optString("display_name")?.takeIf { it.isNotBlank() },
            messages = messages,
            latestId = json.optLong("latest_id").takeIf { it > 0L } ?: messages.lastOrNull()?.id ?: sinceId,
        )
    }

    fun send(apiUrl: String, text: String): ParticipantChatMessage {
        val body = JSONObject().put("text", text.trim()).toString()
        val json = requestJson("POST", apiUrl, body)
        // The message is accepted either at the top level or nested under "data"; if neither is
        // present, the call throws.
        val message: JSONObject = json.optJSONObject("message")
            ?: json.optJSONObject("data")?.optJSONObject("message")
            ?: throw IllegalStateException("Chat API response missing message")
        return message.toParticipantChatMessage()
    }

    private fun requestJson(method: String, rawUrl: String, body: String?): JSONObject {
        val connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = DEFAULT_TIMEOUT_MS
            readTimeout = DEFAULT_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
        }
        // GET passes a null body, so `doOutput` is only switched on for POST, before the output
        // stream is opened.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }
        }
        try {
            val status = connection.responseCode
            // Error bodies come from `errorStream`, which can be null; the safe calls then give
            // empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The server's error body is appended only when it is non-blank, e.g. "Chat HTTP 403:
            // …" or just "Chat HTTP 500".
            if (status !in 200..299) {
                throw IllegalStateException("Chat HTTP $status${if (text.isNotBlank()) ": $text" else ""}")
            }
            // Empty or non-object text makes this constructor throw `JSONException`.
            return JSONObject(text)
        } finally {
            // Runs whether parsing succeeds or throws.
            connection.disconnect()
        }
    }

    private fun JSONObject.toParticipantChatMessage(): ParticipantChatMessage {
        return ParticipantChatMessage(
            id = optLong("id"),
            senderClientId = optInt("sender_client_id").takeIf { it > 0 },
            senderDisplayName = optString("sender_display_name").ifBlank { "Участник" },
            text = optString("text"),
            sentAt = optString("sent_at").formatSentAt(),
            mine = optBoolean("mine"),
        )
    }

    private fun String.formatSentAt(): String {
        if (isBlank()) return ""
        // Strings that are not ISO-8601 instants are returned unchanged, not dropped.
        return runCatching { messageTimeFormatter.format(Instant.parse(this)) }.getOrDefault(this)
    }

    private fun JSONArray?.toList(transform: (JSONObject) -> ParticipantChatMessage): List<ParticipantChatMessage> {
        if (this == null) return emptyList()
        val result: ArrayList<ParticipantChatMessage> = ArrayList(length())
        for (index in 0 until length()) {
            // Non-object entries are skipped, so the list can be shorter than the array.
            val item = optJSONObject(index) ?: continue
            result += transform(item)
        }
        return result
    }

    private const val DEFAULT_TIMEOUT_MS: Int = 10_000
}
