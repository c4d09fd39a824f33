/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the page data that setData is given.
 */
package com.cainiao.wireless.cubex.mvvm.adapter

import com.alibaba.fastjson.JSONArray

open class DXRecyclerViewAdapter {
    var items: JSONArray? = null
        private set

    protected open fun setData(data: JSONArray) {
        items = data
    }
}
