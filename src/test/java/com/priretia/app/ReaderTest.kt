/*
 * These tests cover the reader path end to end. The launched app's bridge connects over loopback
 * to a ReaderStandIn process, and the tests count the scripts the app evaluates in the WebView,
 * recorded by ScriptRecordingWebView, for tag and connection reports. Readers made through standIn
 * are collected, so stopAll stops the app's reader before closing every process. The last test
 * skips the network and gives collectFrames a hand-built byte stream delivered in two reads.
 */
package com.priretia.app

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class ReaderTest {
    private val tagA = "E28011700000020A1B2C3D01"
    private val tagB = "E28011700000020A1B2C3D02"
    private val standIns = mutableListOf<ReaderStandIn>()
    private lateinit var bridge: LauncherActivity.WebAppInterface

    @Before
    fun startApp() {
        resetWebViewHolder()
        launchFromLauncher()
        bridge = bridge()
    }

    @After
    fun stopAll() {
        bridge.stopReader()
        standIns.forEach { it.close() }
        resetWebViewHolder()
    }

    private fun standIn(reader: ReaderStandIn = ReaderStandIn()) = reader.also { standIns += it }

    /**
     * Counts the scripts that pass this EPC to the page, so a repeated send shows up as a higher
     * count.
     */
    private fun sent(epc: String) = evaluatedScripts().count { "window.onEidReceived(\"$epc\")" in it }

    private fun connectionReports(connected: Boolean) =
        evaluatedScripts().count { it == "javascript:onReaderConnectionChanged($connected)" }

    /**
     * Keeps the looper running in real time for a fixed span, giving an unwanted send the chance
     * to appear.
     */
    private fun idleForMillis(millis: Long) {
        val end = System.currentTimeMillis() + millis
        idleUntil { System.currentTimeMillis() >= end }
    }

    @Test
    fun startReaderSendsEachTagBroughtIntoTheFieldToThePage() {
        val reader = standIn()
        bridge.startReader("127.0.0.1:${reader.port}")
        // A second start for the same address, this time with a power value, must not open another
        // connection: the reader is expected to report connected exactly once.
        bridge.startReaderWithPower("127.0.0.1:${reader.port}", 20f)
        idleUntil { connectionReports(true) == 1 }

        reader.field(tagA)
        idleUntil { sent(tagA) == 1 }
        reader.field(tagB)
        idleUntil { sent(tagB) == 1 }
        assertEquals(1, reader.reports.count { it == "connected" })
    }

    @Test
    fun stopReaderStopsInventoryClosesAndReports() {
        val reader = standIn()
        bridge.startReader("tcp://127.0.0.1:${reader.port}")
        idleUntil { "continuous inventory started" in reader.reports }

        bridge.stopReader()
        idleUntil { "continuous inventory stopped" in reader.reports && connectionReports(false) == 1 }
        assertEquals("Reader stopped", ShadowToast.getTextOfLatestToast())
        // Once the app closes the socket after the stop frame, the reader's read loop reports the
        // connection as ended.
        idleUntil { reader.reports.last().startsWith("connection ended") }
    }

    @Test
    fun theSameTagIsSentAgainOnlyAfterANoTagStatus() {
        val reader = standIn()
        // The tag is already in the field before the app connects, so the first answers after the
        // inventory starts carry it.
        reader.field(tagA)
        bridge.startReader("127.0.0.1:${reader.port}")
        idleUntil { sent(tagA) == 1 }
        // About eight answer rounds of 100 ms pass with the same tag still in the field, and it
        // must still have been sent only once.
        idleForMillis(800)
        assertEquals(1, sent(tagA))

        // An empty field makes the reader send no-tag status frames, after which the same tag must
        // be sent again.
        reader.field()
        idleForMillis(800)
        reader.field(tagA)
        idleUntil { sent(tagA) == 2 }
    }

    @Test
    fun aDroppedReaderIsConnectedAgain() {
        val first = standIn()
        bridge.startReader("127.0.0.1:${first.port}")
        idleUntil { connectionReports(true) == 1 }

        // Closing the first reader drops the connection. The app must report it once and then, on
        // a later attempt, connect to a new reader started on the same port.
        first.close()
        idleUntil { connectionReports(false) == 1 }
        val second = standIn(ReaderStandIn(first.port))
        second.field(tagA)
        idleUntil { connectionReports(true) == 2 && sent(tagA) == 1 }
    }

    @Test
    fun framesWithABadBccOrBytesBetweenThemAreSkippedAndASplitFrameIsRead() {
        // Flipping bits of the BCC, the third byte from the end just before 0D 0A, makes this
        // frame fail its check.
        val bad = tagFrame(tagA).also { it[it.size - 3] = (it[it.size - 3].toInt() xor 0x55).toByte() }
        // Stray bytes come before the first frame and between the two frames.
        val stream = byteArrayOf(0x11, 0x22) + bad + byteArrayOf(0x33) + tagFrame(tagB)
        // The stream arrives in two reads with the last seven bytes held back, so tagB's frame is
        // split across them. The second read holds its last EPC byte, the RSSI, the antenna, the
        // BCC and CR LF.
        val reads = ArrayDeque(listOf(stream.copyOfRange(0, stream.size - 7), stream.copyOfRange(stream.size - 7, stream.size)))
        val input = object : InputStream() {
            // The single-byte read throws, so the test only passes if collectFrames reads through
            // the array form.
            override fun read(): Int = throw UnsupportedOperationException()

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // After both chunks the stream reports -1, its end.
                val chunk = reads.removeFirstOrNull() ?: return -1
                chunk.copyInto(b, off)
                return chunk.size
            }
        }

        val batch = bridge.collectFrames(input, ByteArray(0))
        // processFrames runs on Dispatchers.IO while the test thread pumps the main looper until
        // the job completes.
        val processing = CoroutineScope(Dispatchers.IO).launch { bridge.processFrames(batch.frames) }
        idleUntil { processing.isCompleted }
        // Only the intact tagB frame is sent; the tagA frame with the broken BCC is sent zero
        // times.
        assertEquals(listOf(0, 1), listOf(sent(tagA), sent(tagB)))
    }

    /** A continuous-inventory answer (0x83) as the reader frames it: PC, EPC, RSSI -55.0 dBm, antenna 1. */
    private fun tagFrame(epc: String): ByteArray {
        // PC 0x3000 marks a 6-word EPC (6 << 3 = 0x30), matching the 12 bytes parsed from 24 hex
        // digits. 0xFDDA is -550 as a signed 16-bit value. The data comes to 2 + 12 + 3 = 17
        // bytes.
        val data = byteArrayOf(0x30, 0x00) + epc.chunked(2).map { it.toInt(16).toByte() } + byteArrayOf(0xFD.toByte(), 0xDA.toByte(), 1)
        // The length covers the whole frame: 5 header bytes, the data, the BCC and CR LF, which is
        // the data size plus 8, or 25 here. A high length byte of 0 holds while the total stays
        // below 256.
        val frame = byteArrayOf(0xC8.toByte(), 0x8C.toByte(), 0, (data.size + 8).toByte(), 0x83.toByte()) + data
        // The XOR starts after C8 8C, so it covers both length bytes, the type and the data.
        val bcc = frame.drop(2).fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }
        return frame + byteArrayOf(bcc.toByte(), 0x0D, 0x0A)
    }
}
