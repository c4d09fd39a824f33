/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * updateAdsInfo keeps the ad it is given and shows the red-packet view.
 */
package com.taobao.cainiao.logistic.ui.newview

import android.view.View
import com.taobao.cainiao.logistic.response.model.LdAdsCommonEntity

open class LogisticDetailTemplateFragment(private val mLogisticRedPacketViewStub: View) {
    var adsEntity: LdAdsCommonEntity? = null
        private set

    protected open fun updateAdsInfo(entity: LdAdsCommonEntity?) {
        adsEntity = entity
        mLogisticRedPacketViewStub.visibility = View.VISIBLE
    }
}
