/*
 * Process-wide singleton with one mutable, nullable WebView and context wrapper that any caller
 * can change.
 */
package com.priretia.app

import android.content.MutableContextWrapper
import android.webkit.WebView

object WebViewHolder {
    var webView: WebView? = null
    var contextWrapper: MutableContextWrapper? = null
}
