package com.solreza.homeagent

import java.io.Closeable
import java.io.File
import java.net.URL
import java.nio.file.Files

/**
 * Runs stubs/services.py on port 443 of this machine for one test, with an empty mailbox folder.
 * The test JVM maps the services' host names here and trusts the stand-ins' certificate (see the
 * surefire argLine).
 */
class ServiceStandIns : Closeable {
    val mailbox: File = Files.createTempDirectory("mailbox").toFile()
    private val tls = File(System.getProperty("stubs.tls"))
    private val process: Process = ProcessBuilder(
        "python3", File(System.getProperty("stubs.dir"), "services.py").path, "443",
        File(tls, "cert.pem").path, File(tls, "key.pem").path, mailbox.path
    ).redirectErrorStream(true).start()

    init {
        process.inputStream.bufferedReader().readLine()
    }

    /** What one stand-in holds, e.g. state("tasks.googleapis.com"). */
    fun state(host: String): String = URL("https://$host/_state").readText()

    override fun close() {
        process.destroy()
        process.waitFor()
        mailbox.deleteRecursively()
    }
}
