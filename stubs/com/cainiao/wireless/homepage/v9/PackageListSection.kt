/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the package cards that bindPackageListData is given.
 */
package com.cainiao.wireless.homepage.v9

class PackageListSection {
    var packageList: List<Any>? = null
        private set

    fun bindPackageListData(packageList: MutableList<Any>) {
        this.packageList = packageList
    }
}
