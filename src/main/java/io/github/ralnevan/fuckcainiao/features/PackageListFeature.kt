/*
 * Strips promotional pieces from the home page through before-hooks that are all installed inside
 * one Hooks.feature block named home.packageList. Each installer loads its target class by name
 * and looks up one method. It then either edits the call's arguments in place before the original
 * body runs, or sets param.result so the original body is skipped. A missing class or method
 * leaves that hook uninstalled, but Hooks.mark still records its label. Only the floating-banner
 * installer reads configuration, through Cfg.
 */
package io.github.ralnevan.fuckcainiao.features

import com.github.zaldabex.ezxhelper.utils.findField
import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.getObjectOrNull
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

object PackageListFeature {

    /**
     * Resolved at runtime through loadClassOrNull; if a class is renamed in the app, the matching
     * installer hooks nothing.
     */
    private const val CLS_PACKAGE_LIST_SECTION = "com.cainiao.wireless.homepage.v9.PackageListSection"
    private const val CLS_TIMELINE_DECORATE = "com.cainiao.wireless.homepage.view.widget.PackageTimeLineDecorateView"
    private const val CLS_GUIDE_ADS_SECTION = "com.cainiao.wireless.homepage.v9.GuideAdsSection"
    /**
     * Compared for equality with each item's bizzType field; an item without that field reads as
     * null and is kept.
     */
    private const val BIZZ_TYPE_ACTION_CARD = "PKG_ACTION_CARD"

    /**
     * The four installers share no state, so their order does not change which methods end up
     * hooked.
     */
    fun install() {
        Hooks.feature("home.packageList") {
            PackageListSection_bindPackageListData()
            PackageTimeLineDecorateView_setData()
            GuideAdsSection_getBizDataCount()
            NewBottomFloatBanner_init()
        }
    }

    /**
     * PackageListSection.bindPackageListData —— 调用前从传入的列表里
     * 移除 bizzType == "PKG_ACTION_CARD" 的卡片。
     */
    private fun PackageListSection_bindPackageListData() {
        val cls = loadClassOrNull(CLS_PACKAGE_LIST_SECTION)
        if (cls != null) {
            val m = findMethod(cls) {
                // Requiring exactly one parameter picks a single overload; that argument is
                // treated as the list of package cards.
                name == "bindPackageListData" && parameterTypes.size == 1
            }
            if (m != null) {
                m.hookBefore { param ->
                    @Suppress("UNCHECKED_CAST")
                    val list = param.args[0] as? MutableList<Any?> ?: return@hookBefore
                    // Removal mutates the caller's list in place, so the original method and any
                    // other holder of that list see it without action cards. removeAll is true
                    // only if something matched: three items with one action card leave two and
                    // log once.
                    val removed = list.removeAll { item ->
                        item?.getObjectOrNull("bizzType") == BIZZ_TYPE_ACTION_CARD
                    }
                    if (removed) Logx.d("移除 PKG_ACTION_CARD 卡片")
                }
            }
        }
        // Reached whether or not the hook was installed.
        Hooks.mark("PackageListSection.bindPackageListData 过滤 PKG_ACTION_CARD")
    }

    /** 清空 PackageTimeLineDecorateView.setData 数据里的 tagIconList */
    private fun PackageTimeLineDecorateView_setData() {
        val cls = loadClassOrNull(CLS_TIMELINE_DECORATE)
        if (cls != null) {
            val m = findMethod(cls) { name == "setData" }
            if (m != null) {
                m.hookBefore { param ->
                    val data = param.args.getOrNull(0) ?: return@hookBefore
                    // This read only checks that the field is present and non-null; a null field
                    // is left untouched.
                    val list = data.getObjectOrNull("tagIconList")
                    if (list != null) {
                        // 把字段替换为新的空 ArrayList
                        runCatching {
                            // The field gets a fresh empty ArrayList rather than having its old
                            // list cleared. Any reflection failure goes to onFailure, and setData
                            // then runs with the data unchanged.
                            val f = findField(data.javaClass) { name == "tagIconList" }
                            f.set(data, ArrayList<Any?>())
                        }.onFailure { Logx.w("清空 tagIconList 失败: ${it.message}") }
                    }
                }
            }
        }
        Hooks.mark("PackageTimeLineDecorateView.setData 清空 tagIconList")
    }

    /** GuideAdsSection.getBizDataCount -> 0 */
    private fun GuideAdsSection_getBizDataCount() {
        val cls = loadClassOrNull(CLS_GUIDE_ADS_SECTION)
        if (cls != null) {
            val m = findMethod(cls) { name == "getBizDataCount" }
            if (m != null) {
                // Setting result in a before-hook skips the original method, so every caller
                // receives a count of 0.
                m.hookBefore { param -> param.result = 0 }
            }
        }
        Hooks.mark("GuideAdsSection.getBizDataCount -> 0")
    }

    /**
     * NewBottomFloatBanner.init —— 首页底部的浮动图，整个 init 直接跳过。
     * floatBanner=keep 时不装 hook。默认 hide。
     */
    private fun NewBottomFloatBanner_init() {
        // Lowercasing makes KEEP match too; any other value, including the default hide, installs
        // the hook.
        val mode = Cfg.str("floatBanner", "hide").lowercase()
        if (mode == "keep") {
            return
        }
        val cls = loadClassOrNull("com.cainiao.wireless.homepage.view.widget.bottom.NewBottomFloatBanner")
        if (cls != null) {
            val m = findMethod(cls) { name == "init" }
            if (m != null) {
                // A null result returns before the original body, so none of init's setup runs.
                m.hookBefore { param -> param.result = null }  // 整个 init 跳过
            }
        }
        // Not reached when mode is keep, so no mark is recorded in that case.
        Hooks.mark("NewBottomFloatBanner.init 跳过")
    }

}
