/*
 * Installs hooks under the feature key "logistics.ads" that null out ad data passed to the
 * logistics-detail banner views and hide a red-packet view after the detail fragment updates its
 * ad info. The "ads" config flag and the presence of the ad entity class gate every step. Each
 * target class is looked up by name and skipped if absent.
 */
package io.github.ralnevan.fuckcainiao.features

import android.view.View
import com.github.zaldabex.ezxhelper.utils.findAllMethods
import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.getObjectOrNull
import com.github.zaldabex.ezxhelper.utils.hookAfter
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/**
 * 物流详情页广告处理：
 *   LogisticDetailBannerView(LdAdsCommonEntity)       -> 参数置 null
 *   LogisticDetailTANX_BannerView(LdAdsCommonEntity)  -> 参数置 null
 *   LogisticDetailTemplateFragment.updateAdsInfo 之后
 *   把 mLogisticRedPacketViewStub 设为 GONE。
 */
object LogisticsFeature {

    /**
     * These fully qualified names are resolved only when install runs, so a name that no longer
     * matches the host app quietly disables the step that uses it.
     */
    private const val CLS_ADS_ENTITY =
        "com.taobao.cainiao.logistic.response.model.LdAdsCommonEntity"
    private const val CLS_DETAIL_BANNER =
        "com.taobao.cainiao.logistic.ui.view.component.LogisticDetailBannerView"
    private const val CLS_TANX_BANNER =
        "com.taobao.cainiao.logistic.ui.view.component.LogisticDetailTANX_BannerView"
    private const val CLS_DETAIL_TEMPLATE =
        "com.taobao.cainiao.logistic.ui.newview.LogisticDetailTemplateFragment"

    fun install() {
        Hooks.feature("logistics.ads") {
            // The flag defaults to true, so the hooks are installed unless "ads" is explicitly set
            // to false.
            if (!Cfg.bool("ads", true)) {
                Hooks.mark("ads=false 不处理")
                return@feature
            }

            // 1) 物流详情页 banner：唯一参数为 LdAdsCommonEntity 的方法，把该广告参数置 null
            val adsEntityClass = loadClassOrNull(CLS_ADS_ENTITY)
            // The type match below needs this class, so without it all three steps are skipped,
            // including the red-packet one that never uses it.
            if (adsEntityClass == null) {
                Hooks.mark("$CLS_ADS_ENTITY 不存在，跳过广告位处理")
                return@feature
            }

            loadClassOrNull(CLS_DETAIL_BANNER)?.let { bannerClass ->
                bannerClass.findAllMethods(false) {
                    // Every method taking exactly one LdAdsCommonEntity is hooked, and its
                    // argument is replaced with null before the body runs.
                    parameterTypes.size == 1 && parameterTypes[0] == adsEntityClass
                }.hookBefore { it.args[0] = null }
            }
            Hooks.mark("LogisticDetailBannerView(*, LdAdsCommonEntity) -> null")

            loadClassOrNull(CLS_TANX_BANNER)?.let { tanxClass ->
                tanxClass.findMethod(false) {
                    // Unlike the banner step, findMethod picks a single match, so only one such
                    // method on this class is hooked.
                    parameterTypes.size == 1 && parameterTypes[0] == adsEntityClass
                }.hookBefore { it.args[0] = null }
            }
            Hooks.mark("LogisticDetailTANX_BannerView(*, LdAdsCommonEntity) -> null")

            // 2) 隐藏物流红包浮层：hook LogisticDetailTemplateFragment.updateAdsInfo 后 stub.visibility=GONE
            loadClassOrNull(CLS_DETAIL_TEMPLATE)?.let { fragmentClass ->
                fragmentClass.findMethod(false) { name == "updateAdsInfo" }.hookAfter { param ->
                    runCatching {
                        (param.thisObject!!.getObjectOrNull("mLogisticRedPacketViewStub") as? View)
                            ?.visibility = View.GONE
                    }.onFailure { Logx.w("隐藏红包浮层失败: ${it.message}") }
                }
            }
            // Failures inside the hook above, such as a null thisObject, a missing field or a
            // non-View value, are caught and only logged as a warning. Each mark in this block is
            // recorded whether or not its class was found.
            Hooks.mark("LogisticDetailTemplateFragment.updateAdsInfo 隐藏红包浮层")
        }
    }
}
