/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the nested item view it is given.
 */
package com.cainiao.wireless.widget.view.scroll

import android.view.View

class CNNestedScrollParent2Layout {
    var nestedItemView: View? = null
}
