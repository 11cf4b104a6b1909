/*
 * One suspending loop owns the reader connection. Each pass makes a new Socket, publishes it on
 * activity.socket, connects, sends the continuous-inventory command, then feeds each collectFrames
 * batch to processFrames. Bytes not yet parsed are carried between batches in pending. Any end of
 * the connection falls through to the same close, report and delay steps before the next pass.
 */
package com.priretia.app

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private const val connectTimeoutMillis = 3000
/**
 * Once connected, each blocking read on the socket waits at most 100 ms before timing out.
 */
private const val readTimeoutMillis = 100

/**
 * Keeps a connection to the network reader at ip:port: starts continuous inventory and hands each
 * batch of frames to the bridge; when the connection ends or cannot be made, connects again after
 * reconnectDelayMillis, until the job is cancelled (stopReader sends the stop frame and reports it).
 */
internal suspend fun runReader(
    ip: String,
    port: Int,
    bridge: LauncherActivity.WebAppInterface,
    activity: LauncherActivity
) {
    while (currentCoroutineContext().isActive) {
        val readerSocket = Socket()
        // This is replaced on every attempt, so it always holds the latest socket, including one
        // that never managed to connect.
        activity.socket = readerSocket
        var connected = false
        try {
            readerSocket.connect(InetSocketAddress(ip, port), connectTimeoutMillis)
            readerSocket.soTimeout = readTimeoutMillis
            // Records whether this attempt reached the reader; it is passed as the second argument
            // of updateReaderConnection(false, ...) once the attempt is over.
            connected = true
            bridge.updateReaderConnection(true, true)
            readerSocket.getOutputStream().apply {
                write(bridge.buildContinuousInventoryCommand(bridge.continuousInventoryCount))
                flush()
            }
            val input = readerSocket.getInputStream()
            // Starts empty on every connection, so a partial frame left by a dropped socket is
            // never joined to bytes from the next one.
            var pending = ByteArray(0)
            while (currentCoroutineContext().isActive) {
                val batch = bridge.collectFrames(input, pending, bridge.continuousInventoryBatchWindowMillis)
                pending = batch.pending
                bridge.processFrames(batch.frames)
                // A closed stream leaves the inner loop without an exception and takes the same
                // close, report and retry path as an IOException.
                if (batch.closed) break
            }
        } catch (e: IOException) {
            // A connect timeout, a refused connection and a failed read all end here and lead to
            // another attempt.
            android.util.Log.w("IDTrax", "Reader connection to $ip:$port ended", e)
        }
        try { readerSocket.close() } catch (_: Exception) {}
        // After cancellation, nothing is reported here and no retry delay is taken.
        if (!currentCoroutineContext().isActive) return
        bridge.updateReaderConnection(false, connected)
        delay(bridge.reconnectDelayMillis)
    }
}
