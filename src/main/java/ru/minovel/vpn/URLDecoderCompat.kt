package ru.minovel.vpn

import java.net.URLDecoder

object URLDecoderCompat {
    fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
}
