/*
 * Turns a parsed bootstrap payload into a ChatConfig and a chat API URL. resolveConfig tries the
 * payload's enabled chat block first, then a messenger_web service that can open inside the app,
 * then a default config whenever a payload exists. Every URL passes through a normalizer that
 * drops blank, literal "null", hostless and non-HTTP values, and a missing API URL is derived from
 * the bootstrap URL.
 */
package ru.minovel.vpn

import android.net.Uri

object ChatEndpointResolver {
  private const val DEFAULT_CHAT_HOME_URL = "https://app.sample-company.example"
  private const val DEFAULT_CHAT_TITLE = "Чат компании"

  fun resolveConfig(payload: BootstrapPayload?): ChatConfig? {
    val chat = payload?.chat
    if (chat?.enabled == true) {
      // The chat block is used only if at least one of its three URLs is non-blank; its push
      // fields carry over unchanged through copy.
      val hasAnyUrl = !chat.homeUrl.isNullOrBlank() || chat.sessionBootstrapUrl.isNullOrBlank().not() || chat.apiUrl.isNullOrBlank().not()
      if (hasAnyUrl) {
        return chat.copy(
          title = chat.title?.takeIf { it.isNotBlank() } ?: DEFAULT_CHAT_TITLE,
          homeUrl = normalizeChatUrl(chat.homeUrl) ?: DEFAULT_CHAT_HOME_URL,
          sessionBootstrapUrl = normalizeChatUrl(chat.sessionBootstrapUrl),
          apiUrl = normalizeChatApiUrl(chat.apiUrl)
        )
      }
    }
    // Takes the first messenger_web service the router lets open inside; if there is none, a
    // payload still gets a default config, while a null payload gives null.
    val messengerService = payload
      ?.services
      ?.firstOrNull { it.id == "messenger_web" && WorkspaceServiceRouter.canOpenInside(it) }
      ?: return if (payload != null) {
        ChatConfig(
          enabled = true,
          title = DEFAULT_CHAT_TITLE,
          homeUrl = DEFAULT_CHAT_HOME_URL,
          sessionBootstrapUrl = null,
          apiUrl = inferChatApiUrl(payload),
          pushEnabled = payload.push?.enabled == true || chat?.pushEnabled == true,
          pushProviders = payload.push?.providers ?: chat?.pushProviders.orEmpty()
        )
      } else {
        null
      }
    // Both fallback configs take push providers from payload.push when present, else from the chat
    // block, and enable push if either source does.
    return ChatConfig(
      enabled = true,
      title = messengerService.title.ifBlank { DEFAULT_CHAT_TITLE },
      homeUrl = normalizeChatUrl(messengerService.url) ?: DEFAULT_CHAT_HOME_URL,
      sessionBootstrapUrl = null,
      apiUrl = inferChatApiUrl(payload),
      pushEnabled = payload?.push?.enabled == true || chat?.pushEnabled == true,
      pushProviders = payload?.push?.providers ?: chat?.pushProviders.orEmpty()
    )
  }

  /**
   * Re-validates the resolved API URL and falls back to the bootstrap-derived one when it is null
   * or rejected.
   */
  fun resolveApiUrl(payload: BootstrapPayload?): String? {
    return normalizeChatApiUrl(resolveConfig(payload)?.apiUrl)
      ?: inferChatApiUrl(payload)
  }

  fun normalizeChatUrl(rawUrl: String?): String? {
    val safeUrl = rawUrl?.trim().orEmpty()
    if (safeUrl.isBlank() || safeUrl.equals("null", ignoreCase = true)) return null
    // If parsing throws, the trimmed text is returned as is, whereas normalizeChatApiUrl returns
    // null in that case.
    val uri = runCatching { Uri.parse(safeUrl) }.getOrNull() ?: return safeUrl
    val host = (uri.host ?: "").lowercase()
    val scheme = (uri.scheme ?: "").lowercase()
    if (host.isBlank() || host == "null" || scheme !in listOf("http", "https")) {
      return null
    }
    // Known hosts on their special ports are rewritten to the bare host (port dropped).
    return when {
      host == "app.sample-company.example" && uri.port == 4446 ->
        uri.buildUpon().encodedAuthority(host).build().toString()
      host == "matrix.sample-company.example" && uri.port == 4443 ->
        uri.buildUpon().encodedAuthority(host).build().toString()
      else -> safeUrl
    }
  }

  fun normalizeChatApiUrl(rawUrl: String?): String? {
    val safeUrl = rawUrl?.trim().orEmpty()
    if (safeUrl.isBlank() || safeUrl.equals("null", ignoreCase = true)) return null
    val uri = runCatching { Uri.parse(safeUrl) }.getOrNull() ?: return null
    val host = (uri.host ?: "").lowercase()
    val scheme = (uri.scheme ?: "").lowercase()
    if (host.isBlank() || host == "null" || scheme !in listOf("http", "https")) {
      return null
    }
    return safeUrl
  }

  fun inferChatApiUrl(payload: BootstrapPayload?): String? {
    val bootstrapUrl = payload?.appBootstrapUrl.orEmpty()
    if (bootstrapUrl.isBlank()) return null
    return bootstrapUrl.replace("/app/v1/bootstrap/", "/app/v1/chat/")
  }
}
