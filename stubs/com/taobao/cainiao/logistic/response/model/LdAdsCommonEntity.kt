/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * An ad that the logistics detail page shows.
 */
package com.taobao.cainiao.logistic.response.model

class LdAdsCommonEntity
