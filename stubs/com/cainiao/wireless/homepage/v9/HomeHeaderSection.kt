/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the header rows that processHeaderData is given.
 */
package com.cainiao.wireless.homepage.v9

import com.alibaba.fastjson.JSONArray

open class HomeHeaderSection {
    var headerData: JSONArray? = null
        private set

    protected open fun processHeaderData(headerData: JSONArray, fromCache: Boolean) {
        this.headerData = headerData
    }
}
