/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt), with its data class.
 * Keeps the data that setData is given.
 */
package com.cainiao.wireless.homepage.view.widget

class PackageTimeLineDecorateView {
    var shownData: PackageTimeLineDecorateData? = null
        private set

    fun setData(data: PackageTimeLineDecorateData) {
        shownData = data
    }
}

class PackageTimeLineDecorateData(var tagIconList: List<String>?)
