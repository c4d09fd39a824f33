/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the footer view it is given.
 */
package com.cainiao.wireless.homepage.v9

import android.view.View

class HomePageRecycleAdapter {
    var footerView: View? = null
}
