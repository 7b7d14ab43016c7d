package ru.minovel.vpn

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Runs the backend stand-in (stubs/backend) on a free loopback port for a test, with the demo data folder or
 * another one, and reads back what it kept (GET /_debug/state).
 */
class BackendStandInProcess(dataFolder: File = File("stubs/backend/demo")) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/backend/BackendStandIn.java", "0", dataFolder.path,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val baseUrl: String = process.inputStream.bufferedReader().readLine()!!.split(" ")[1]

    fun bootstrapUrl(token: String = "demo") = "$baseUrl/app/v1/bootstrap/$token"

    fun state(): JSONObject = JSONObject(request("GET", "/_debug/state", null).second)

    /** Sends a request to the stand-in and gives back the status code and body. */
    fun request(method: String, path: String, body: String?): Pair<Int, String> {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        return code to text
    }

    override fun close() {
        process.destroy()
    }
}
