/*
 * These tests check how LauncherActivity picks its page URL from the PWA version and refresh time
 * kept in the pwa_cache preferences. A loopback HttpServer serves the files under the stubs folder
 * by request path, and the preferences point the app at it. Each test seeds the preferences,
 * launches, and waits for the WebView's first load. It then checks the query string (v, appv and
 * an optional ts) and whether the cache and history were cleared.
 */
package com.priretia.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PwaLoadingTest {
    // The version that stubs/app/js/param.js gives.
    private val liveVersion = "2.4.0"
    // The manifest's versionName.
    private val appVersion = "1.0"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private val sixHours = 6 * 60 * 60 * 1000L
    /**
     * Port 0 lets the system pick a free port, which base reads back. JUnit makes a new instance
     * for each test, so each test gets its own server, and stopHost stops it.
     */
    private val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = File("stubs", exchange.requestURI.path).readBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${host.address.port}/app/"
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("pwa_cache", Context.MODE_PRIVATE)

    @Before
    fun pointTheAppAtTheHostOnline() {
        resetWebViewHolder()
        // commit() writes synchronously, so the base URL is in place before the activity reads it.
        prefs.edit().putString("pwa_base_url", base).commit()
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Gives the active network the INTERNET capability, so the app sees itself as online.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun stopHost() {
        host.stop(0)
        resetWebViewHolder()
    }

    private fun loadedUrl(): String {
        launchFromLauncher()
        val webView = shadowOf(WebViewHolder.webView!!)
        // Pumps the looper in real time until the WebView has loaded something, since the load may
        // only follow the version fetch from the local server.
        idleUntil { webView.lastLoadedUrl != null }
        return webView.lastLoadedUrl
    }

    private fun cleared() = shadowOf(WebViewHolder.webView!!).run { wasClearCacheCalled() && wasClearHistoryCalled() }

    @Test
    fun aNewPwaVersionIsStoredAndForcesAFreshLoad() {
        // The stored version is older than liveVersion while the refresh time is current, so only
        // the version change can cause a fresh load.
        prefs.edit().putString("pwa_version", "2.3.9").putLong("last_refresh", System.currentTimeMillis()).commit()

        // \Q and \E quote the URL so that its dots and ? match literally; only the trailing ts is
        // matched as digits.
        assertTrue(loadedUrl().matches(Regex("""\Q$base?v=$liveVersion&appv=$appVersion&ts=\E\d+""")))
        assertTrue(cleared())
        assertEquals(liveVersion, prefs.getString("pwa_version", null))
    }

    @Test
    fun resetWebViewCacheClearsAndReloadsTheHomeUrl() {
        prefs.edit().putString("pwa_version", liveVersion).putLong("last_refresh", System.currentTimeMillis()).commit()
        loadedUrl()

        bridge().resetWebViewCache()
        assertTrue(cleared())
        assertTrue(shadowOf(WebViewHolder.webView!!).lastLoadedUrl.matches(Regex("""\Q${base}\E\?v=\S+&appv=\S+&ts=\d+""")))
    }

    @Test
    fun theSameVersionIsRefreshedOnlyAfterSixHours() {
        prefs.edit().putString("pwa_version", liveVersion).putLong("last_refresh", System.currentTimeMillis()).commit()
        // With the same version and a refresh just done, the URL has no ts parameter and nothing
        // is cleared.
        assertEquals("$base?v=$liveVersion&appv=$appVersion", loadedUrl())
        assertFalse(cleared())

        // Dropping the kept WebView makes the next launch build a new one, whose last URL and
        // clear flags start empty.
        resetWebViewHolder()
        // Six hours plus one minute ago puts the refresh just past the threshold, without
        // depending on the exact boundary.
        prefs.edit().putLong("last_refresh", System.currentTimeMillis() - sixHours - 60_000).commit()
        assertTrue(loadedUrl().startsWith("$base?v=$liveVersion&appv=$appVersion&ts="))
        assertTrue(cleared())
    }
}
