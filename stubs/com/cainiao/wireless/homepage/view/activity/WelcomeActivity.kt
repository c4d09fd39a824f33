/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * The splash screen: onCreate, and the request for a splash ad, which it remembers.
 */
package com.cainiao.wireless.homepage.view.activity

import android.app.Activity
import android.os.Bundle

class WelcomeActivity : Activity() {
    var splashRequested = false
        private set

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun requestMamaAndRtbSplash(): Boolean {
        splashRequested = true
        return true
    }
}
