/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * The bottom navigation: renderNavigationTabs puts the tab views it is given into tabItemLayout.
 */
package com.cainiao.commonlibrary.navigation

import android.content.Context
import android.view.View
import android.widget.LinearLayout

open class NavigationView(context: Context) {
    private val tabItemLayout = LinearLayout(context)

    protected open fun renderNavigationTabs(itemList: List<View>) {
        tabItemLayout.removeAllViews()
        itemList.forEach { tabItemLayout.addView(it) }
    }
}
