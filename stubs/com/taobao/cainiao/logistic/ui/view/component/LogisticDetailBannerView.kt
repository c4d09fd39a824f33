/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the ad it is given.
 */
package com.taobao.cainiao.logistic.ui.view.component

import com.taobao.cainiao.logistic.response.model.LdAdsCommonEntity

open class LogisticDetailBannerView {
    var adsEntity: LdAdsCommonEntity? = null
        private set

    protected open fun bindAdsData(entity: LdAdsCommonEntity?) {
        adsEntity = entity
    }
}
