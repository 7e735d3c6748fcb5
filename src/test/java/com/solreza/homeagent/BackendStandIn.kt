package com.solreza.homeagent

import com.solreza.homeagent.data.local.AppDatabaseHelper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** Runs stubs/backend.py on a free loopback port for one test. */
class BackendStandIn : Closeable {
    val port: Int = ServerSocket(0).use { it.localPort }
    private val process: Process = ProcessBuilder(
        "python3", File(System.getProperty("stubs.dir"), "backend.py").path, port.toString()
    ).redirectErrorStream(true).start()

    init {
        // The stand-in prints one line once it listens.
        process.inputStream.bufferedReader().readLine()
    }

    /** Points the app's settings at this stand-in. */
    fun pointAt(db: AppDatabaseHelper) {
        db.setSetting("server_ip", "127.0.0.1")
        db.setSetting("server_port", port.toString())
    }

    /** Everything the stand-in holds. */
    fun state(): JsonObject = Json.parseToJsonElement(URL("http://127.0.0.1:$port/api/_state").readText()).jsonObject

    /** The names of the files it keeps. */
    fun files(): List<String> = state()["files"]!!.jsonArray.map { it.jsonPrimitive.content }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
