/*
 * Stand-in for the UC WebView of the target app (a renderer, not rebuilt): it keeps each script
 * passed to evaluateJavascript with its callback, and answers the callback with null. It runs no
 * JavaScript.
 */
package com.uc.webview.export

import android.webkit.ValueCallback

class WebView {
    val evaluated = ArrayList<Pair<String, ValueCallback<String>?>>()

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        evaluated += script to resultCallback
        resultCallback?.onReceiveValue(null)
    }
}
