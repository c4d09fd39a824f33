/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * The module hooks its onCreate.
 */
package com.cainiao.wireless.homepage.view.activity

import android.app.Activity
import android.os.Bundle

class HomePageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
