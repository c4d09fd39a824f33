/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the recommend view it is given.
 */
package com.cainiao.wireless.homepage.v9

import android.view.View

class CNRecommendSection {
    var mCNRecommendView: View? = null
}
