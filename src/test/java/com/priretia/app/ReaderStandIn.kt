/*
 * Runs the reader program as a separate JVM on a port that was free when it was picked. It types
 * the field contents into the program's standard input and gathers every line the program prints
 * into reports, which a daemon thread fills while the tests read it. The port comes from a
 * ServerSocket on port 0 that is closed before the child process binds that port.
 */
package com.priretia.app

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/** Runs stubs/RfidReaderStandIn.java as the README does, typing its field and reading its reports. */
class ReaderStandIn(val port: Int = ServerSocket(0).use { it.localPort }) : Closeable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/RfidReaderStandIn.java", "$port"
    ).redirectErrorStream(true).start()
    val reports: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { reports += it } }
        // Construction blocks, pumping the main looper, until the process says it is listening, so
        // the app can connect at once; it fails after idleUntil's timeout.
        idleUntil { "listening on $port" in reports }
    }

    fun field(vararg epcs: String) {
        process.outputStream.write((epcs.joinToString(" ") + "\n").toByteArray())
        process.outputStream.flush()
    }

    override fun close() {
        process.destroy()
        // Waits for the process to exit, so its port is released before a test starts a new reader
        // on the same port.
        process.waitFor()
    }
}
