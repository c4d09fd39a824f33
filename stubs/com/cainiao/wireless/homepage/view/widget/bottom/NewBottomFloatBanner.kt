/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * init shows the floating banner.
 */
package com.cainiao.wireless.homepage.view.widget.bottom

class NewBottomFloatBanner {
    var shown = false
        private set

    fun init() {
        shown = true
    }
}
