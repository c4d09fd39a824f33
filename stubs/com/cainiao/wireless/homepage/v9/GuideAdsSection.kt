/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Counts the guide ads it is given.
 */
package com.cainiao.wireless.homepage.v9

class GuideAdsSection(private val bizData: List<Any>) {
    fun getBizDataCount(): Int = bizData.size
}
