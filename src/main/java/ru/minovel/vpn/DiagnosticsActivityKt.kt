@file:JvmName("DiagnosticsActivityKt")

package ru.minovel.vpn

import java.io.BufferedReader
import java.io.InputStream

internal fun InputStream.bufferedReaderSafely(): BufferedReader {
    return this.bufferedReader(Charsets.UTF_8)
}
