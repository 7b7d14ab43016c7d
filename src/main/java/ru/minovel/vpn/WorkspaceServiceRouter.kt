/*
 * Classifies workspace services by display surface and category, and decides which links the
 * embedded web view keeps. An explicit surface or category wins after trimming. Otherwise the id,
 * or kind when the id is blank, picks a default. canOpenInside and categoryOrder build on these
 * results.
 */
package ru.minovel.vpn

import android.net.Uri
import java.util.Locale

object WorkspaceServiceRouter {
    const val CATEGORY_WORKSPACE = "workspace"
    const val CATEGORY_COMMUNICATION = "communication"
    const val CATEGORY_ACCESS = "access"
    const val CATEGORY_SUPPORT = "support"

    const val SURFACE_EMBEDDED_WEB = "embedded_web"
    const val SURFACE_DOWNLOAD = "download"
    const val SURFACE_EXTERNAL = "external"

    fun surface(service: AppService): String {
        val explicit = service.surface?.trim().orEmpty()
        if (explicit.isNotBlank()) return explicit
        // Example: with a blank surface, id messenger_web gives embedded_web; with a blank id and
        // kind android_apk, it gives download.
        return when (service.id.ifBlank { service.kind }) {
            "android_apk" -> SURFACE_DOWNLOAD
            "messenger_web", "messenger_guide" -> SURFACE_EMBEDDED_WEB
            else -> SURFACE_EXTERNAL
        }
    }

    fun category(service: AppService): String {
        val explicit = service.category?.trim().orEmpty()
        if (explicit.isNotBlank()) return explicit
        return when (service.id.ifBlank { service.kind }) {
            "messenger_web", "messenger_guide", "messenger_server" -> CATEGORY_COMMUNICATION
            "support" -> CATEGORY_SUPPORT
            else -> CATEGORY_WORKSPACE
        }
    }

    fun canOpenInside(service: AppService): Boolean {
        if (surface(service) != SURFACE_EMBEDDED_WEB) return false
        // Only embedded-web services with an http or https URL can open inside the app.
        val uri = runCatching { Uri.parse(service.url) }.getOrNull() ?: return false
        return uri.scheme == "http" || uri.scheme == "https"
    }

    /**
     * A link stays inside when its host matches the initial host, ignoring case, or ends with one
     * of two fixed suffixes. Non-web or hostless links leave. If initialUrl has no host, only the
     * suffix check can pass.
     */
    fun shouldStayInsideModule(rawUrl: String, initialUrl: String): Boolean {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return false
        if (uri.scheme !in listOf("http", "https")) return false
        val initialHost = runCatching { Uri.parse(initialUrl).host.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        val targetHost = uri.host.orEmpty().lowercase(Locale.ROOT)
        if (targetHost.isBlank()) return false
        if (targetHost == initialHost) return true
        return targetHost.endsWith(".workspace.example") || targetHost.endsWith(".intranet.example")
    }

    /**
     * This is a sort key, and custom categories get 9, so they sort after the four known ones.
     */
    fun categoryOrder(service: AppService): Int = when (category(service)) {
        CATEGORY_COMMUNICATION -> 0
        CATEGORY_ACCESS -> 1
        CATEGORY_WORKSPACE -> 2
        CATEGORY_SUPPORT -> 3
        else -> 9
    }
}
