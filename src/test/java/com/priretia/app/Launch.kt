/*
 * These helpers are shared by the Robolectric tests. They launch the activity through its manifest
 * entry and reach the bridge and the recorded scripts through the WebView that WebViewHolder keeps
 * across activities. They also clear that holder and pump the main looper in step with real time.
 * The WebView lookups need a launched activity first, or their !! throws.
 */
package com.priretia.app

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the home screen does: through the launcher entry of its manifest. */
fun launchFromLauncher(): ActivityController<LauncherActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(LauncherActivity::class.java.name, intent.component!!.className)
    // setup() drives create, start, resume and visible, so the WebView is in WebViewHolder by the
    // time this returns.
    return Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()
}

/** The object that the started activity hands the page, in the kept WebView, as window.AndroidBridge. */
fun bridge(): LauncherActivity.WebAppInterface =
    shadowOf(WebViewHolder.webView!!).getJavascriptInterface("AndroidBridge") as LauncherActivity.WebAppInterface

/**
 * Tests call this before and after each run so that the next launch builds its own WebView instead
 * of reusing one kept by an earlier test.
 */
fun resetWebViewHolder() {
    WebViewHolder.webView = null
    WebViewHolder.contextWrapper = null
}

/** Runs the main looper, with its clock kept to real time, until [done] holds. */
fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Sleeping 10 ms and then advancing the looper by 10 ms keeps the looper clock close to
        // the wall clock. Delays posted to the main thread then come due while background threads
        // and other processes work in real time.
        Thread.sleep(10)
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    }
}

/** WebView as Robolectric shadows it, keeping every script that the app evaluates in the page. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

fun evaluatedScripts(): List<String> = Shadow.extract<ScriptRecordingWebView>(WebViewHolder.webView!!).scripts
