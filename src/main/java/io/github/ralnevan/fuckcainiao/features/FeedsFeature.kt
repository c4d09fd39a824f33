/*
 * Removes or hides the home page's lower recommendation feed by installing before-hooks, read from
 * the "feeds" setting once when the "home.feeds" feature runs. "keep" installs nothing, "hide"
 * only forces the recommendation view to GONE, and every other value takes the detach path. That
 * path acts at four levels (section, adapter footer, nested-scroll layout, recommendation view),
 * so the app's own empty branches render in place of the feed.
 */
package io.github.ralnevan.fuckcainiao.features

import android.view.View
import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.findMethodOrNull
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.loadClass
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/**
 * 首页下部「推荐流」处理。
 *
 * 默认的摘除方案：
 *   1. Hook `CNRecommendSection.setMCNRecommendView`：传入的 View 直接替换为 null，
 *      让 section 走 App 自带的空占位分支。
 *   2. Hook `HomePageRecycleAdapter.setFooterView`：footer 传入时替换为 null。
 *   3. Hook `CNNestedScrollParent2Layout.setNestedItemView`：内部 View 不可见或未挂到窗口时
 *      不把它挂上，切断嵌套滚动接力。
 *   4. Hook `CNRecommendView.initView` + `setInnerRecycleViewNestedScrollingEnabled` /
 *      `setNeedHandleActionMoveEvent`：initView 前置 GONE，并禁用内部列表的嵌套滚动 / 手势接管。
 *
 * 外部接口语义：
 *   feeds = keep   : 推荐流保持原样
 *   feeds = hide   : 只把 CNRecommendView 设为 GONE（旧行为）
 *   feeds = 其他   : 走摘除方案
 */
object FeedsFeature {

    // ─── 涉及类 ────────────────────────────────────────────────
    private const val CLS_SECTION = "com.cainiao.wireless.homepage.v9.CNRecommendSection"
    /**
     * Class names are resolved at runtime from the host app's class loader.
     */
    private const val CLS_ADAPTER = "com.cainiao.wireless.homepage.v9.HomePageRecycleAdapter"
    private const val CLS_RECOMMEND_VIEW = "com.cainiao.wireless.recommend.CNRecommendView"
    private const val CLS_NESTED_LAYOUT =
        "com.cainiao.wireless.widget.view.scroll.CNNestedScrollParent2Layout"

    fun install() {
        Hooks.feature("home.feeds") {
            // The default "off" and any unrecognised value both fall through to detachFeeds, so
            // detaching is what happens unless "keep" or "hide" is set; for example, "KEEP"
            // becomes "keep" after lowercasing.
            val mode = Cfg.str("feeds", "off").lowercase()
            when (mode) {
                "keep" -> Hooks.mark("feeds=$mode 推荐流保持原样")
                "hide" -> {
                    // 旧版：只改 visibility。
                    loadClass(CLS_RECOMMEND_VIEW).findMethod { name == "initView" }
                        .hookBefore { param -> (param.thisObject as View).visibility = View.GONE }
                    Hooks.mark("feeds=hide: CNRecommendView.initView -> GONE（旧行为）")
                }
                else -> detachFeeds(mode)
            }
        }
    }

    /**
     * 摘除推荐流：各 hook 点位替换为"无推荐"路径，让 App 自己的空分支渲染。
     */
    private fun detachFeeds(mode: String) {
        Hooks.mark("feeds=$mode 摘除推荐流条目")

        // ① Section 层：传入的 CNRecommendView 替换为 null，走 App 自带的空占位分支。
        loadClass(CLS_SECTION).findMethod {
            // This step uses loadClass/findMethod rather than the OrNull variants, so if the
            // section class or method is missing it throws before any later hook in this function
            // is installed.
            name == "setMCNRecommendView" && parameterTypes.size == 1
        }.hookBefore { p ->
            p.args[0] = null
        }
        Hooks.mark("CNRecommendSection.setMCNRecommendView -> null（走 App 自带的空占位分支）")

        // ② Adapter 层：setFooterView 直接置空，主列表底部不留占位。
        loadClassOrNull(CLS_ADAPTER)?.findMethodOrNull {
            name == "setFooterView" && parameterTypes.size == 1
        }?.hookBefore { p ->
            p.args[0] = null
        }
        // The mark is logged even when the class or method was not found, because the ?. chain
        // skips the hook without any signal.
        Hooks.mark("HomePageRecycleAdapter.setFooterView -> null")

        // ③ Layout 层：setNestedItemView 过滤不可用的内嵌 View，切断嵌套滚动接力。
        loadClassOrNull(CLS_NESTED_LAYOUT)?.findMethodOrNull {
            name == "setNestedItemView" && parameterTypes.size == 1
        }?.hookBefore { p ->
            // 非 View 参数保持不动
            val view = p.args[0] as? View ?: return@hookBefore
            // For example, a view with visibility GONE, or one that is VISIBLE but not yet
            // attached, is replaced by null; only an attached VISIBLE view passes through
            // unchanged.
            if (view.visibility != View.VISIBLE || !view.isAttachedToWindow) {
                p.args[0] = null
                Logx.d("nestedItemView 不可用（visibility=${view.visibility}, attached=${view.isAttachedToWindow}），切断滚动接力")
            }
        }
        Hooks.mark("CNNestedScrollParent2Layout.setNestedItemView 过滤不可用视图")

        // ④ View 层兜底：initView 时立即 GONE。
        val viewCls = loadClassOrNull(CLS_RECOMMEND_VIEW)
        // The cast assumes the hooked class is a View subclass, so thisObject is the view being
        // initialised.
        viewCls?.findMethodOrNull { name == "initView" }?.hookBefore { p ->
            (p.thisObject as View).visibility = View.GONE
        }

        // ⑤ 嵌套滚动标志与手势接管标志都强制为 false。
        viewCls?.findMethodOrNull {
            name == "setInnerRecycleViewNestedScrollingEnabled" && parameterTypes.size == 1
        }?.hookBefore { it.args[0] = false }
        // Each flag setter has its single argument overwritten, so callers asking for true still
        // end up passing false.
        viewCls?.findMethodOrNull {
            name == "setNeedHandleActionMoveEvent" && parameterTypes.size == 1
        }?.hookBefore { it.args[0] = false }
        Hooks.mark("CNRecommendView 内部列表禁用嵌套滚动/手势接管")
    }
}
