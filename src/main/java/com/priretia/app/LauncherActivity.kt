/*
 * Hosts a web app in a single WebView that is kept across activity re-creations, and exposes a
 * JavaScript bridge so the page can read RFID tags over TCP, play sounds, speak text and save CSV
 * files. On startup the activity asks for permissions, registers a Bluetooth receiver, then either
 * builds the WebView or re-points the existing one at itself. The page's URL is chosen from a
 * stored base URL, a version fetched from the server and a six-hour refresh timer, all kept in the
 * "pwa_cache" preferences. Reader bytes are gathered into frames by collectFrames, decoded by
 * parseFrame and handed to processFrames, which pushes each newly seen EPC into the page on the
 * main thread. The EPC state, reader job and socket live on the activity and are shared with the
 * bridge.
 */
package com.priretia.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.rscja.deviceapi.RFIDWithUHFUrxNetwork
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The activity owns the reader job, socket and last-EPC state; the inner bridge reads and writes
 * them directly.
 */
class LauncherActivity : ComponentActivity() {
    private val LOCATION_PERMISSION_REQUEST = 1
    private val BLUETOOTH_PERMISSION_REQUEST = 2
    private var mReader: RFIDWithUHFUrxNetwork? = null
    /**
     * EPC last sent to the page; a repeat of it is not sent again, and it is reset to empty when
     * the reader reports no tag.
     */
    private var lastEpc: String = ""
    /**
     * Set to the old lastEpc each time a new EPC replaces it.
     */
    private var previousEpc: String = ""
    private lateinit var webView: WebView
    private var tts: TextToSpeech? = null
    private var soundPool: SoundPool? = null
    /**
     * Maps an asset file name such as "scan.mp3" to the sample id returned by SoundPool.load.
     */
    private val soundMap = mutableMapOf<String, Int>()
    /**
     * True only after the most recent load-complete callback reported status 0.
     */
    private var loaded = false
    /**
     * At most one reader coroutine runs; launchReader returns early while this job is active.
     */
    private var readingJob: Job? = null
    /**
     * Closed by stopReader after the stop command has been sent on it.
     */
    internal var socket: Socket? = null
    /**
     * Together with lastBridgeToastMessage, suppresses a repeat of the same toast within 2000 ms.
     */
    private var lastBridgeToastAt = 0L
    private var lastBridgeToastMessage = ""
    private fun offlineArchiveFile(): File = File(filesDir, "pwa_offline.mht")

    /**
     * Loads the archive through a FileProvider content URI rather than a file path; returns
     * without loading anything if the archive is absent.
     */
    private fun loadOfflineArchiveIfExists(view: WebView) {
        val file = offlineArchiveFile()
        if (!file.exists()) {
            return
        }

        val uri = androidx.core.content.FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            file
        )
        // Grants read access on the content URI to this app's own package before the WebView opens
        // it.
        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        view.loadUrl(uri.toString())
    }

    /**
     * Falls back to "0" if the version name is null or the package lookup throws.
     */
    private fun appVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
    } catch (_: Exception) {
        "0"
    }

    private fun pwaBaseUrl(): String =
        getSharedPreferences("pwa_cache", MODE_PRIVATE).getString("pwa_base_url", null) ?: "https://pwa-host.example/app/"

    /**
     * When offline, returns the bare base URL with no query. Otherwise, given base B, a page
     * version "1.2", an app version "1.0" and cacheBuster true, it returns
     * B?v=1.2&appv=1.0&ts=<current millis>.
     */
    private fun buildHomeUrl(pwaVersion: String? = null, cacheBuster: Boolean = false): String {
        val baseUrl = pwaBaseUrl()
        if (!hasNetwork()) return baseUrl
        val appVersion = appVersionName()
        // A null or blank page version falls back to the app version.
        val version = pwaVersion?.trim()?.takeIf { it.isNotBlank() } ?: appVersion
        val ts = if (cacheBuster) "&ts=${System.currentTimeMillis()}" else ""
        return "$baseUrl?v=$version&appv=$appVersion$ts"
    }

    /**
     * Counts as online only when the active network reports the internet capability; a missing
     * network or missing capabilities both give false.
     */
    private fun hasNetwork(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * True when online and more than 6 × 60 × 60 × 1000 = 21,600,000 ms have passed since
     * last_refresh; a missing key reads as 0, so the first online check is true.
     */
    private fun shouldForcePwaRefresh(): Boolean {
        if (!hasNetwork()) return false
        val prefs = getSharedPreferences("pwa_cache", MODE_PRIVATE)
        val last = prefs.getLong("last_refresh", 0L)
        return System.currentTimeMillis() - last > 6 * 60 * 60 * 1000L
    }

    private fun markPwaRefreshed() {
        getSharedPreferences("pwa_cache", MODE_PRIVATE)
            .edit()
            .putLong("last_refresh", System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns an empty string when no version has been stored yet.
     */
    private fun storedPwaVersion(): String {
        return getSharedPreferences("pwa_cache", MODE_PRIVATE)
            .getString("pwa_version", "")
            ?: ""
    }

    private fun markPwaVersion(version: String) {
        getSharedPreferences("pwa_cache", MODE_PRIVATE)
            .edit()
            .putString("pwa_version", version)
            .apply()
    }

    /**
     * Fetches js/param.js with a timestamp query and no-cache headers, then pulls the quoted value
     * from a line like appVersion: '2.3.1', giving "2.3.1". It returns null when offline, on any
     * network error, or when the pattern is not found.
     */
    private fun fetchLivePwaVersion(): String? {
        if (!hasNetwork()) return null
        val sourceUrl = "${pwaBaseUrl()}js/param.js?ts=${System.currentTimeMillis()}"
        return try {
            val conn = URL(sourceUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Disables the connection cache so a stale param.js is not returned.
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            conn.setRequestProperty("Pragma", "no-cache")
            conn.setRequestProperty("Expires", "0")
            val body = conn.inputStream.bufferedReader().use { reader ->
                reader.readText()
            }
            conn.disconnect()
            Regex("""appVersion\s*:\s*'([^']+)'""").find(body)?.groupValues?.getOrNull(1)
        } catch (e: Exception) {
            android.util.Log.e("IDTrax", "Unable to fetch PWA version", e)
            null
        }
    }

    /**
     * Offline, it loads buildHomeUrl() straight away, which is then the bare base URL. Online, the
     * network fetch runs on the IO dispatcher and the WebView is touched only inside
     * runOnUiThread.
     */
    private fun loadLatestPwaInto(view: WebView) {
        if (!hasNetwork()) {
            view.loadUrl(buildHomeUrl())
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val liveVersion = fetchLivePwaVersion()
            val previousVersion = storedPwaVersion()
            // A null or blank live version never counts as a change, so a failed fetch falls back
            // to the time-based refresh alone.
            val versionChanged = !liveVersion.isNullOrBlank() && liveVersion != previousVersion
            // A refresh is forced either by the six-hour timer or by a new page version, and
            // forcing one also adds the ts cache-buster to the URL.
            val forceRefresh = shouldForcePwaRefresh() || versionChanged
            val url = buildHomeUrl(liveVersion, forceRefresh)
            // The stored version and refresh time are written before the page loads, so the next
            // launch compares against these values.
            if (versionChanged && !liveVersion.isNullOrBlank()) {
                markPwaVersion(liveVersion)
            }
            if (forceRefresh) {
                markPwaRefreshed()
            }
            runOnUiThread {
                if (forceRefresh) {
                    // Cache, history and all web storage are cleared before loadUrl so the page is
                    // fetched fresh rather than served from old data.
                    view.clearCache(true)
                    view.clearHistory()
                    WebStorage.getInstance().deleteAllData()
                }
                view.loadUrl(url)
            }
        }
    }

    /**
     * May be called from any thread: the time and message checks run on the caller's thread and
     * only the Toast is posted to the UI thread. A different message is shown at once, while the
     * same message is dropped until 2000 ms have passed.
     */
    private fun showBridgeToast(message: String) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (message == lastBridgeToastMessage && now - lastBridgeToastAt < 2000) {
            return
        }
        lastBridgeToastMessage = message
        lastBridgeToastAt = now
        runOnUiThread {
            Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The filter also delivers ACTION_STATE_CHANGED, but only ACL connections are handled here;
     * other actions fall through the when, and any exception is logged and not rethrown.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            try {
                when (intent.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> {
                        // From API 33 the typed getParcelableExtra overload is used; older
                        // releases use the deprecated untyped one.
                        val device: BluetoothDevice? =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            else
                                @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                        // The device name is read only when BLUETOOTH_CONNECT is granted;
                        // otherwise a generic text is shown. A null device or name gives "Unknown
                        // Device".
                        val deviceName =
                            if (ActivityCompat.checkSelfPermission(this@LauncherActivity, Manifest.permission.BLUETOOTH_CONNECT)
                                == PackageManager.PERMISSION_GRANTED) {
                                device?.name ?: "Unknown Device"
                            } else "Device connected"

                        android.util.Log.d("IDTrax", "Bluetooth device connected: $deviceName")
                        showBridgeToast("Bluetooth Connected: ${deviceName}")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("IDTrax", "Error in bluetoothReceiver", e)
            }
        }
    }

    /**
     * Runs its steps in order: permissions, Bluetooth receiver, WebView create-or-reuse, bridge
     * registration, re-parenting into a new container, then window styling and insets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Permission prompts are asynchronous, so setup continues whether or not the user has
        // answered them.
        requestRequiredPermissions()

        // REGISTER NATIVE BLUETOOTH LISTENERS
        val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED).apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }

        // From API 33 the receiver must be registered with an explicit exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(bluetoothReceiver, filter)
        }

        WindowCompat.setDecorFitsSystemWindows(window, true)
        // A new bridge is built on every onCreate, so each activity instance gets its own TTS
        // engine and SoundPool.
        val bridge = WebAppInterface()
// Only create new WebView if it doesn't already exist
        if (WebViewHolder.webView == null) {
            // The WebView is built on a MutableContextWrapper so a later activity instance can
            // swap in its own base context without creating a new view.
            val mutableContext = MutableContextWrapper(this)

            WebViewHolder.contextWrapper = mutableContext

            // Created only once and kept in WebViewHolder; JavaScript and DOM storage are enabled
            // because the page relies on the bridge and on local storage.
            WebViewHolder.webView = WebView(mutableContext).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#1B1B1B"))
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.allowFileAccess = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            webViewClient = object : WebViewClient() {}
            webChromeClient = object : WebChromeClient() {}
            // Registered at creation so the first page load can see AndroidBridge.
            addJavascriptInterface(bridge, "AndroidBridge")
            // The first page load happens here, asynchronously, only when the WebView is newly
            // created.
            loadLatestPwaInto(this)
        }
    }
    else {
        // Re-bases the existing WebView onto the new activity so its context calls no longer go to
        // the finished one.
        WebViewHolder.contextWrapper?.setBaseContext(this)
    }

    webView = WebViewHolder.webView!!

    // Registers this activity's new bridge under the same name, replacing the one bound to the
    // previous activity.
    webView.addJavascriptInterface(bridge, "AndroidBridge")

    // A View can have only one parent, so the reused WebView must be detached from the old
    // container before addView.
    val parent = webView.parent as? ViewGroup
    parent?.removeView(webView)

    val container = FrameLayout(this)
    container.setBackgroundColor(Color.parseColor("#1B1B1B"))
    container.addView(webView)

    setContentView(container)
    // Keeps the screen on while this activity is in front.
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.statusBarColor = Color.parseColor("#1B1B1B") // Dark status bar
    window.navigationBarColor = Color.parseColor("#1B1B1B")

    // Pads the WebView by the system-bar insets so page content is not drawn under the status or
    // navigation bars.
    ViewCompat.setOnApplyWindowInsetsListener(webView) { v, insets ->
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            systemBars.left,
            systemBars.top,
            systemBars.right,
            systemBars.bottom
        )
        insets
    }

}



    /**
     * Only the receiver is released here; the shared WebView is left alive for the next instance.
     */
    override fun onDestroy() {
    super.onDestroy()
    // Unregister the Bluetooth receiver
    try {
        // unregisterReceiver throws if the receiver is not registered, and any such error is
        // ignored.
        unregisterReceiver(bluetoothReceiver)
    } catch (e: Exception) {}
}



/**
 * Collects only the permissions not yet granted and asks for them all in one request; if
 * everything is already granted, no dialog is shown.
 */
private fun requestRequiredPermissions() {
    val permissionsToRequest = mutableListOf<String>()

    // 1. Bluetooth runtime permissions for Android 12+ (API 31)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // These runtime Bluetooth permissions exist only from API 31, so older releases skip them.
        val btPermissions = arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE
        )
        for (permission in btPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission)
            }
        }
    }

    // 2. Location permission
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // 3. Request the missing permissions
    if (permissionsToRequest.isNotEmpty()) {
        // One request covers both the Bluetooth and location permissions and uses the Bluetooth
        // request code.
        ActivityCompat.requestPermissions(
            this,
            permissionsToRequest.toTypedArray(),
            BLUETOOTH_PERMISSION_REQUEST
        )
    }
}

    inner class WebAppInterface {
        /**
         * Both headers are accepted on input. Outgoing commands always use the first one.
         */
        private val knownHeaders = listOf(
            byteArrayOf(0xC8.toByte(), 0x8C.toByte()),
            byteArrayOf(0xA5.toByte(), 0x5A.toByte())
        )
        /**
         * Header written at the front of every command built below.
         */
        private val header = knownHeaders[0]
        /**
         * First bytes of both headers, used by align to keep a trailing byte that may start a
         * header split across reads.
         */
        private val headerFirstBytes = knownHeaders.map { it[0] }.toSet()
        private val tail = byteArrayOf(0x0D, 0x0A)
        private val inventoryCmdValue = 0x80
        private val inventoryRespValue = 0x81
        private val continuousInventoryCmdValue = 0x82
        private val continuousInventoryRespValue = 0x83
        private val stopContinuousInventoryCmdValue = 0x8C
        private val statusRespValue = 0x8D
        private val inventoryWindowMillis = 100L
        internal val continuousInventoryBatchWindowMillis = 250L
        internal val waitWindowMillis = 250L
        internal val reconnectDelayMillis = 500L
        private val rateReportWindowMillis = 1000L
        private val maxFrameSize = 512

        /**
         * Status codes without an entry here are reported as "unknown".
         */
        private val statusMeanings = mapOf(
            0 to "success",
            1 to "no_tag",
            2 to "antenna_missing"
        )

        internal var continuousInventoryCount = 0

        @Volatile
        private var readerConnected = false
        /**
         * Counters for reportInventoryRate; an inventoryWindowStartedAt of 0 means no window is
         * open yet.
         */
        private var inventoryFramesInWindow = 0
        private var inventoryWindowStartedAt = 0L
        private var inventoryTotalReads = 0

// Last-seen time per EPC, for multi-tag support
        private val tagLastSeen = LinkedHashMap<String, Long>()
        /**
         * An entry in tagLastSeen older than this many milliseconds is dropped at the next
         * processFrames call.
         */
        private val multiTagWindowMs = 1500L
        /**
         * The TTS language is set to US English only after the engine reports SUCCESS; before
         * that, tts is non-null but not yet initialised.
         */
        init {
            tts = TextToSpeech(this@LauncherActivity.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale.US
                }
            }
            initSound()
        }

        @JavascriptInterface
        fun speak(text: String) {
            // QUEUE_FLUSH drops any speech still queued or playing, so only the newest text is
            // heard.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }

        /**
         * At most three sounds can play at once.
         */
        private fun initSound() {
            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .build()

            soundPool = SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(attr)
                .build()

            try {
                val files = listOf("scan.mp3", "start.mp3", "weight.mp3", "save.mp3")
                for (f in files) {
                    // A missing asset throws out of the loop, so files after it are not loaded and
                    // the error is only logged.
                    val id = soundPool!!.load(assets.openFd(f), 1)
                    soundMap[f] = id
                }

                // Fires once per sample, so the flag reflects whichever load finished last.
                soundPool!!.setOnLoadCompleteListener { _, _, status ->
                    loaded = status == 0
                }

            } catch (e: Exception) {
                android.util.Log.e("IDTrax", "Error loading sounds", e)
            }
        }

        /**
         * Plays nothing if the sounds are not yet loaded or if the name is not one of the four
         * loaded assets.
         */
        @JavascriptInterface
        fun playScanSound(filename: String) {
            val id = soundMap[filename]
            // Arguments are left and right volume, priority, loop count (0 means play once) and
            // playback rate.
            if (loaded && id != null) {
                soundPool?.play(id, 1f, 1f, 1, 0, 1f)
            }
        }

        /**
         * WebView methods must run on the UI thread, so the reset is posted there. It reloads the
         * home URL with a ts cache-buster so the new request cannot be answered from cache.
         */
        @JavascriptInterface
        fun resetWebViewCache() {
            runOnUiThread {
                try {
                    webView.clearCache(true)
                    webView.clearHistory()

                    android.webkit.WebStorage.getInstance().deleteAllData()

                    webView.loadUrl(buildHomeUrl(cacheBuster = true))
                } catch (e: Exception) {
                    android.util.Log.e("IDTrax", "Reset failed", e)
                }
            }
        }

        // Overloads accepting an optional power argument from JS.
        // The power value is not applied to the device here.
        @JavascriptInterface
        fun startReader(url: String) {
            launchReader(url)
        }

        @JavascriptInterface
        fun startReaderTest(url: String) {
            launchReader(url)
        }

        @JavascriptInterface
        fun startReaderWithPower(url: String, power: Float) {
            launchReader(url)
        }

        @JavascriptInterface
        fun startReaderTestWithPower(url: String, power: Float) {
            launchReader(url)
        }

        /**
         * Cancels the read job first, then sends the stop command while the socket is still open,
         * and only then closes the socket and notifies the page. trySendStopContinuousInventory
         * skips a closed socket, so this order matters.
         */
        @JavascriptInterface
        fun stopReader() {
            readingJob?.cancel()
            readingJob = null
            resetInventoryRateWindow()
            trySendStopContinuousInventory(socket)
            try { socket?.close() } catch (_: Exception) {}
            updateReaderConnection(false, true)
            showBridgeToast("Reader stopped")
        }
        private fun launchReader(url: String) {
            // A second start while a job is running is ignored; a malformed URL also returns
            // silently.
            if (readingJob?.isActive == true) return
            val uri = try {
                if (url.contains("://")) URI(url) else URI("tcp://$url")
            } catch (_: Exception) {
                return
            }
            // If the URI has no host, its path is used as the address.
            val ip = uri.host ?: uri.path
            // With no port given, 8888 is used.
            val port = if (uri.port != -1) uri.port else 8888
            readingJob = CoroutineScope(Dispatchers.IO).launch {
                runReader(ip, port, this@WebAppInterface, this@LauncherActivity)
            }
        }
/**
 * Keeps distinct EPCs in the order first seen, and counts every inventory frame for the rate,
 * duplicates included. A no-tag status with no EPCs clears the tag state and empties lastEpc, so
 * the same tag is sent again when it returns. Otherwise only the first EPC of the batch is sent,
 * and only if it differs from lastEpc.
 */
suspend fun processFrames(frames: List<ByteArray>) {
    // A linked set drops repeats while keeping order, so firstOrNull is the earliest EPC in the
    // batch.
    val readThisCycle = linkedSetOf<String>()
    var sawNoTag = false

    var inventoryFramesThisCycle = 0
    for (frame in frames) {
        when (val message = parseFrame(frame)) {
            is RfidReaderMessage.Inventory -> {
                readThisCycle.add(message.epc)
                inventoryFramesThisCycle++
            }
            is RfidReaderMessage.Status -> {
                // Status code 1 is the entry labelled no_tag in statusMeanings.
                if (message.code == 1) sawNoTag = true
            }
            else -> Unit
        }
    }

    reportInventoryRate(inventoryFramesThisCycle)

    val now = android.os.SystemClock.elapsedRealtime()

    // Remove EPCs we haven't seen for a while
    tagLastSeen.entries.removeIf { (now - it.value) > multiTagWindowMs }

    if (sawNoTag && readThisCycle.isEmpty()) {
        tagLastSeen.clear()
        lastEpc = ""
        return
    }

    // Update last seen times for EPCs in this cycle
    readThisCycle.forEach { tagLastSeen[it] = now }

    val currentEpc = readThisCycle.firstOrNull()

    if (!currentEpc.isNullOrBlank() && currentEpc != lastEpc) {
        previousEpc = lastEpc
        lastEpc = currentEpc
        // Page calls must be made on the main thread, so the dispatch switches there; lastEpc is
        // updated before the switch.
        withContext(Dispatchers.Main) {
            dispatchEpcToWebView(currentEpc)
        }
    }
}

        /**
         * JSONObject.quote returns a quoted, escaped JSON string, which is also a valid JavaScript
         * string literal. The script prefers window.onEidReceived, falls back to EIDChanged(epc,
         * null), and does nothing if neither function exists.
         */
        fun dispatchEpcToWebView(epc: String) {
            val escapedEpc = JSONObject.quote(epc)
            val script = """
                (function() {
                    if (typeof window.onEidReceived === 'function') {
                        window.onEidReceived($escapedEpc);
                        return;
                    }
                    if (typeof window.EIDChanged === 'function') {
                        window.EIDChanged($escapedEpc, null);
                    }
                })();
            """.trimIndent()
            webView.evaluateJavascript(script, null)
        }

        /**
         * Sent as an apk:reader-debug CustomEvent and posted to the WebView's thread, so it can be
         * called from the reader coroutine.
         */
        private fun dispatchReaderDebug(message: String) {
            val escapedMessage = JSONObject.quote(message)
            val script = """
                (function() {
                    window.dispatchEvent(new CustomEvent('apk:reader-debug', {
                        detail: { message: $escapedMessage }
                    }));
                })();
            """.trimIndent()
            webView.post {
                webView.evaluateJavascript(script, null)
            }
        }

        /**
         * Reads until the deadline, a socket timeout or end of stream, and cuts frames out of the
         * accumulated bytes. A frame is a header, a 2-byte big-endian length counting the whole
         * frame, a type byte, data, a check byte and the 2-byte tail. Leftover bytes are returned
         * in the batch so the caller can pass them back as pendingIn.
         */
        @Throws(IOException::class)
        internal fun collectFrames(inp: InputStream, pendingIn: ByteArray, wait: Long = waitWindowMillis): RfidFrameBatch {
            var buf = pendingIn
            val frames = mutableListOf<ByteArray>()
            var eof = false
            var bytesReadThisBatch = 0
            val chunk = ByteArray(4096)
            var deadline = android.os.SystemClock.elapsedRealtime() + wait

            // After the first complete frame, the deadline is reset to now + 150 ms, which may
            // shorten or extend the original wait.
            while (android.os.SystemClock.elapsedRealtime() < deadline) {
                val n = try {
                    // A SocketTimeoutException ends this batch normally instead of failing the
                    // read.
                    inp.read(chunk)
                } catch (_: SocketTimeoutException) {
                    break
                }

                // read returns -1 at end of stream, which sets eof; a zero-length read ends the
                // batch without eof.
                if (n <= 0) {
                    eof = n < 0
                    break
                }

                bytesReadThisBatch += n
                buf += chunk.copyOf(n)

                // Extract frames
                var continueParsing = true
                while (continueParsing) {
                    buf = align(buf)
                    if (buf.size < 4) {
                        continueParsing = false
                        continue
                    }
                    // Length is big-endian: bytes 0x00 0x0A give 10.
                    val length = ((buf[2].toInt() and 0xFF) shl 8) or (buf[3].toInt() and 0xFF)
                    // A length outside 6..512 means this is not a real frame start, so one byte is
                    // dropped and alignment searches again.
                    if (length < 6 || length > maxFrameSize) {
                        buf = if (buf.size > 1) buf.copyOfRange(1, buf.size) else byteArrayOf()
                        continue
                    }
                    // The frame is not complete yet; parsing waits for more bytes on the next
                    // read.
                    if (buf.size < length) {
                        continueParsing = false
                        continue
                    }
                    val frame = buf.copyOfRange(0, length)
                    // A block of the right length that does not end with the tail is still
                    // consumed, but is dropped rather than added.
                    if (endsWith(frame, tail)) {
                        frames.add(frame)
                        if (frames.size == 1) {
                            // First frame captured — extend the window briefly for siblings in this burst
                            deadline = android.os.SystemClock.elapsedRealtime() + 150
                        }
                    }
                    buf = buf.copyOfRange(length, buf.size)
                }
            }
            // eof and the byte count let the caller tell a closed connection from an idle one.
            return RfidFrameBatch(frames, buf, eof, bytesReadThisBatch)
        }
        /**
         * Cuts the buffer to start at the earliest header of either kind. With no header present,
         * everything is dropped except a last byte that could be the first half of a header.
         */
        private fun align(bytes: ByteArray): ByteArray {
            if (bytes.size < 2) return bytes
            // Find the earliest-occurring known header.
            var earliest = -1
            for (h in knownHeaders) {
                val i = indexOfSub(bytes, h)
                if (i != -1 && (earliest == -1 || i < earliest)) earliest = i
            }
            if (earliest != -1) {
                return if (earliest == 0) bytes else bytes.copyOfRange(earliest, bytes.size)
            }
            // No header found — keep last byte only if it could start a header.
            val last = if (bytes.isEmpty()) null else bytes.last()
            return if (last != null && headerFirstBytes.contains(last)) byteArrayOf(last) else byteArrayOf()
        }

        private fun parseFrame(frame: ByteArray): RfidReaderMessage {
            // A frame must be at least 8 bytes, start with a known header and end with the tail;
            // otherwise it is Invalid.
            if (frame.size < 8 || knownHeaders.none { h -> h.indices.all { frame[it] == h[it] } } || !endsWith(frame, tail)) {
                return RfidReaderMessage.Invalid
            }

            // The length field must equal the actual size, so a frame cut by collectFrames is
            // checked again here.
            val length = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
            if (length != frame.size) return RfidReaderMessage.Invalid

            val type = frame[4].toInt() and 0xFF
            // Data runs from byte 5 up to, but not including, the check byte at size - 3.
            val data = frame.copyOfRange(5, frame.size - 3)
            // The check value is the XOR of both length bytes, the type byte and every data byte,
            // and it must equal the byte just before the tail.
            val calcBcc = xorBcc(frame.copyOfRange(2, 4), type, data)
            val expectedBcc = frame[frame.size - 3].toInt() and 0xFF
            if (calcBcc != expectedBcc) return RfidReaderMessage.Invalid

            return when (type) {
                inventoryRespValue -> {
                    // The EPC is data[2] up to size - 3 of data, the antenna is the last data
                    // byte, and RSSI and PC are not read for this type.
                    val epcHex = toHex(data.copyOfRange(2, data.size - 3))
                    val antenna = data.last().toInt() and 0xFF
                    RfidReaderMessage.Inventory(epcHex, 0.0, antenna, 0)
                }

                // A continuous-inventory frame whose data is too short becomes Invalid.
                continuousInventoryRespValue -> parseContinuousInventory(data) ?: RfidReaderMessage.Invalid

                // The status code is the first data byte, mapped to a label through
                // statusMeanings.
                statusRespValue -> {
                    val code = data[0].toInt() and 0xFF
                    RfidReaderMessage.Status(code, statusMeanings[code] ?: "unknown")
                }

                else -> RfidReaderMessage.Raw(type, toHex(data))
            }
        }

        /**
         * Data layout: 2 bytes of PC, then the EPC, then a 2-byte signed RSSI in tenths of a dBm,
         * then one antenna byte. At least 7 bytes are needed so the EPC is at least 2 bytes long.
         */
        private fun parseContinuousInventory(data: ByteArray): RfidReaderMessage.Inventory? {
            if (data.size < 7) return null
            val pc = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
            val epcEndIndex = data.size - 3
            if (epcEndIndex <= 2) return null

            val epcBytes = data.copyOfRange(2, epcEndIndex)
            if (epcBytes.isEmpty()) return null

            // The RSSI is read big-endian from the two bytes right after the EPC.
            val rssiRaw = ((data[epcEndIndex].toInt() and 0xFF) shl 8) or (data[epcEndIndex + 1].toInt() and 0xFF)
            // Treated as signed 16-bit: 0xFF9C is 65436, minus 65536 gives -100, which is -10.0
            // dBm.
            val rssiDbm = if ((rssiRaw and 0x8000) != 0) rssiRaw - 0x10000 else rssiRaw
            val rssi = rssiDbm / 10.0
            val antenna = (data[epcEndIndex + 2].toInt() and 0xFF)

            return RfidReaderMessage.Inventory(toHex(epcBytes), rssi, antenna, pc)
        }

        /**
         * For example, length 0x00 0x08, type 0x8C and no data give 0x00 ^ 0x08 ^ 0x8C = 0x84.
         */
        private fun xorBcc(len: ByteArray, type: Int, data: ByteArray): Int {
            var bcc = 0
            for (b in len) bcc = bcc xor (b.toInt() and 0xFF)
            bcc = bcc xor (type and 0xFF)
            for (b in data) bcc = bcc xor (b.toInt() and 0xFF)
            return bcc and 0xFF
        }

        /**
         * The timeout is sent as two big-endian bytes, so only its low 16 bits are kept.
         */
        private fun buildInventoryCommand(timeoutMs: Int): ByteArray {
            val data = byteArrayOf(((timeoutMs ushr 8) and 0xFF).toByte(), (timeoutMs and 0xFF).toByte())
            val len = byteArrayOf(0x00, 0x08)
            val bcc = xorBcc(len, inventoryCmdValue, data).toByte()
            return header + len + byteArrayOf(inventoryCmdValue.toByte()) + data + byteArrayOf(bcc) + tail
        }

        /**
         * The layout is 2 header + 2 length + 1 type + 2 count + 1 check + 2 tail = 10 bytes,
         * matching the length field 0x000A. The count is truncated to 16 bits.
         */
        internal fun buildContinuousInventoryCommand(count: Int): ByteArray {
            val data = byteArrayOf(((count ushr 8) and 0xFF).toByte(), (count and 0xFF).toByte())
            val len = byteArrayOf(0x00, 0x0A)
            val bcc = xorBcc(len, continuousInventoryCmdValue, data).toByte()
            return header + len + byteArrayOf(continuousInventoryCmdValue.toByte()) + data + byteArrayOf(bcc) + tail
        }

        /**
         * With no data, the frame is header, length, type, check and tail: 8 bytes, matching the
         * length field 0x0008.
         */
        private fun buildStopContinuousInventoryCommand(): ByteArray {
            val data = ByteArray(0)
            val len = byteArrayOf(0x00, 0x08)
            val bcc = xorBcc(len, stopContinuousInventoryCmdValue, data).toByte()
            return header + len + byteArrayOf(stopContinuousInventoryCmdValue.toByte()) + byteArrayOf(bcc) + tail
        }

        /**
         * Best effort: it does nothing for a null, closed or unconnected socket, and it ignores
         * write errors.
         */
        internal fun trySendStopContinuousInventory(readerSocket: Socket?) {
            if (readerSocket == null) return
            if (readerSocket.isClosed || !readerSocket.isConnected) return
            try {
                readerSocket.getOutputStream().apply {
                    write(buildStopContinuousInventoryCommand())
                    flush()
                }
            } catch (_: Exception) {
            }
        }

        /**
         * Called on stop so the next session's rate and total start from zero.
         */
        internal fun resetInventoryRateWindow() {
            inventoryFramesInWindow = 0
            inventoryWindowStartedAt = 0L
            inventoryTotalReads = 0
        }

        /**
         * Cycles with no inventory frames neither open a window nor report. Once at least 1000 ms
         * have passed, it reports frames per second and starts a new window; for example, 42
         * frames over 1050 ms give round(42000 / 1050) = 40.
         */
        private fun reportInventoryRate(inventoryFramesThisCycle: Int) {
            if (inventoryFramesThisCycle <= 0) return

            val now = android.os.SystemClock.elapsedRealtime()
            if (inventoryWindowStartedAt == 0L) {
                inventoryWindowStartedAt = now
            }

            inventoryFramesInWindow += inventoryFramesThisCycle
            inventoryTotalReads += inventoryFramesThisCycle
            val elapsedMs = now - inventoryWindowStartedAt
            if (elapsedMs >= rateReportWindowMillis) {
                val tagsPerSecond = ((inventoryFramesInWindow * 1000.0) / elapsedMs)
                    .roundToInt()
                dispatchReaderDebug("reader_stats_tps=$tagsPerSecond total_reads=$inventoryTotalReads")
                inventoryFramesInWindow = 0
                inventoryWindowStartedAt = now
            }
        }

        /**
         * A toast appears only when the state actually changes. The page's
         * onReaderConnectionChanged is called whenever notify is true, even if the state did not
         * change.
         */
        internal fun updateReaderConnection(connected: Boolean, notify: Boolean) {
            val wasConnected = readerConnected
            readerConnected = connected
            if (connected && !wasConnected) {
                showBridgeToast("Reader connected")
            } else if (!connected && wasConnected) {
                showBridgeToast("Reader disconnected")
            }
            if (notify) {
                webView.post {
                    webView.evaluateJavascript("javascript:onReaderConnectionChanged($connected)", null)
                }
            }
        }

        /**
         * Compares the last suffix.size bytes; a suffix longer than the array gives false.
         */
        private fun endsWith(bytes: ByteArray, suffix: ByteArray): Boolean {
            if (suffix.size > bytes.size) return false
            for (i in suffix.indices) {
                if (bytes[bytes.size - suffix.size + i] != suffix[i]) return false
            }
            return true
        }

        /**
         * Naive scan for the first match; an empty or longer pattern gives -1.
         */
        private fun indexOfSub(bytes: ByteArray, sub: ByteArray): Int {
            if (sub.isEmpty() || sub.size > bytes.size) return -1
            for (i in 0..bytes.size - sub.size) {
                if (sub.indices.all { j -> bytes[i + j] == sub[j] }) return i
            }
            return -1
        }

        /**
         * Two uppercase hex digits per byte: 0x0A, 0xFF gives "0AFF".
         */
        private fun toHex(bytes: ByteArray): String {
            return bytes.joinToString("") { "%02X".format(it) }
        }

        /**
         * Writes the text to a file in the public Downloads folder, replacing any existing file of
         * that name. Any failure is logged and reported with a toast instead of reaching the page.
         */
        @JavascriptInterface
        fun saveCSV(filename: String, content: String) {
            try {
                val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                )
                // Both paths are made canonical so ".." parts and symbolic links are resolved
                // before comparing.
                val baseDir = downloadsDir.canonicalFile
                val file = java.io.File(baseDir, filename).canonicalFile
                // The resolved file must lie under Downloads: a name like ../x.csv, or one that
                // resolves to Downloads itself, is rejected.
                if (!file.path.startsWith(baseDir.path + java.io.File.separator)) {
                    throw IOException("File name resolves outside Downloads: $filename")
                }

                // writeText uses UTF-8 by default.
                file.writeText(content)

                showBridgeToast("Saved to Downloads/$filename")
            } catch (e: Exception) {
                android.util.Log.e("IDTrax", "CSV Save error", e)
                showBridgeToast("Failed to save Downloads/$filename")
            }
        }
    }
}
