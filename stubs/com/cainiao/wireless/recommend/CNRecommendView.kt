/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * The recommendation feed's view, with its two scrolling flags.
 */
package com.cainiao.wireless.recommend

import android.content.Context
import android.view.View

class CNRecommendView(context: Context) : View(context) {
    var innerRecycleViewNestedScrollingEnabled = true
    var needHandleActionMoveEvent = true

    /** Builds the feed's inner list in the app; there is nothing to build here. */
    fun initView() {
    }
}
