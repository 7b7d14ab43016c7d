/*
 * Tests chat endpoint resolution and the participant chat client against an in-process HTTP server
 * on the loopback address. The server logs every request as "METHOD URI BODY" and answers every
 * path with the current status and body fields. Each test therefore sets those two fields before a
 * call and then inspects requests.last(). payload builds bootstrap JSON text, with an optional
 * app_bootstrap_url and chat block, and parses it through BootstrapParser.
 */
package ru.minovel.vpn

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(ProviderInstallingTestRunner::class)
class ChatRulesTest {
    private var status = 200
    private var body = "{}"
    private val requests = mutableListOf<String>()
    /**
     * Port 0 makes the OS choose a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestBody.readBytes().decodeToString()}".trim()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/chat/t"

    @After fun stop() = server.stop(0)

    /**
     * The default bootstrap URL ends in /bootstrap/tok. The inferred chat URL below replaces that
     * segment: ".../app/v1/bootstrap/tok" becomes ".../app/v1/chat/tok".
     */
    private fun payload(chat: String?, bootstrap: String? = "https://b.example/app/v1/bootstrap/tok") =
        BootstrapParser.parse("""{"client":{"id":1,"name":"C"},"profiles":{"public":{},"corp":{}}""" +
            (bootstrap?.let { ""","app_bootstrap_url":"$it"""" } ?: "") + (chat?.let { ""","chat":$it""" } ?: "") + "}")

    @Test
    fun chatApiUrlComesFromAnEnabledChatBlockElseFromTheBootstrapUrl() {
        val inferred = "https://b.example/app/v1/chat/tok"
        assertEquals("https://c.example/api", ChatEndpointResolver.resolveApiUrl(
            payload("""{"enabled":true,"api_url":" https://c.example/api "}""")))
        // These four cases fall back to the URL inferred from the bootstrap URL: a disabled block,
        // an ftp scheme, the literal text "null", and no chat block at all.
        assertEquals(inferred, ChatEndpointResolver.resolveApiUrl(payload("""{"enabled":false,"api_url":"https://c.example/api"}""")))
        assertEquals(inferred, ChatEndpointResolver.resolveApiUrl(payload("""{"enabled":true,"api_url":"ftp://c.example/api","home_url":"https://h.example"}""")))
        assertEquals(inferred, ChatEndpointResolver.resolveApiUrl(payload("""{"enabled":true,"api_url":"null"}""")))
        assertEquals(inferred, ChatEndpointResolver.resolveApiUrl(payload(null)))
        // With neither a chat block nor a bootstrap URL, no chat URL can be derived.
        assertNull(ChatEndpointResolver.resolveApiUrl(payload(null, bootstrap = null)))
        assertNull(ChatEndpointResolver.resolveApiUrl(null))

        // A blank title falls back to "Чат компании". The expected homeUrl has no :4446 port, and
        // apiUrl stays null because the block gives none.
        val config = ChatEndpointResolver.resolveConfig(payload(
            """{"enabled":true,"title":" ","home_url":"https://app.sample-company.example:4446/room"}"""))!!
        assertEquals("Чат компании", config.title)
        assertEquals("https://app.sample-company.example/room", config.homeUrl)
        assertEquals(null, config.apiUrl)
    }

    @Test
    fun fetchParsesRoomMessagesAndCursor() {
        // The string "junk" in messages must be skipped. The second message has a null sender, no
        // display name and an unparseable sent_at.
        body = """{"room":{"title":""},"participant":{"display_name":"Me"},"messages":[
            {"id":7,"sender_client_id":3,"sender_display_name":"Anna","text":"hi","sent_at":"2026-01-02T10:20:00Z","mine":false},
            "junk",
            {"id":9,"sender_client_id":null,"text":"yo","sent_at":"yesterday","mine":true}]}"""
        val snapshot = ParticipantChatRepository.fetch("$url?k=1", sinceId = 5)
        // A cursor adds since_id and a limit of 100. Without one, only limit=60 is sent (see the
        // last assertion).
        assertEquals("GET /chat/t?k=1&since_id=5&limit=100", requests.last())
        assertEquals("Чат компании", snapshot.roomTitle)
        assertEquals("Me", snapshot.participantDisplayName)
        assertEquals(listOf(7L, 9L), snapshot.messages.map { it.id })
        val (anna, mine) = snapshot.messages
        assertEquals(3, anna.senderClientId)
        // Only the shape "dd.MM HH:mm" is checked, because conversion to the local time zone
        // changes the digits.
        assertTrue(anna.sentAt, Regex("""\d\d\.\d\d \d\d:\d\d""").matches(anna.sentAt))
        // A missing sender name becomes "Участник", and an unparseable time is kept as given.
        assertEquals(ParticipantChatMessage(9, null, "Участник", "yo", "yesterday", true), mine)
        // With no latest_id field, the cursor is the highest message id, 9.
        assertEquals(9L, snapshot.latestId)

        // A latest_id of 0 does not move the cursor below the sinceId of 5. A larger one, 12, is
        // taken.
        body = """{"messages":[],"latest_id":0}"""
        assertEquals(5L, ParticipantChatRepository.fetch(url, sinceId = 5).latestId)
        body = """{"messages":[],"latest_id":12}"""
        assertEquals(12L, ParticipantChatRepository.fetch(url).latestId)
        assertEquals("GET /chat/t?limit=60", requests.last())
    }

    @Test
    fun sendAcceptsTheMessageAtTopLevelOrUnderDataAndFailsOtherwise() {
        body = """{"message":{"id":4,"text":"hi","mine":true}}"""
        // The text is trimmed before it is posted as {"text": ...}.
        assertEquals(4L, ParticipantChatRepository.send(url, "  hi ").id)
        assertEquals("""POST /chat/t {"text":"hi"}""", requests.last())
        body = """{"data":{"message":{"id":5,"text":"hi"}}}"""
        assertEquals(5L, ParticipantChatRepository.send(url, "hi").id)
        body = """{"ok":true}"""
        // A body with neither message nor data.message makes send throw this message.
        assertEquals("Chat API response missing message",
            runCatching { ParticipantChatRepository.send(url, "hi") }.exceptionOrNull()?.message)
        status = 500
        body = "down"
        // A non-2xx reply fails with "Chat HTTP <code>: <body>".
        assertEquals("Chat HTTP 500: down", runCatching { ParticipantChatRepository.fetch(url) }.exceptionOrNull()?.message)
    }
}
