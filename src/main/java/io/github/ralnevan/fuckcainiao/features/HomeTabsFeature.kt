/*
 * Installs two independent hooks under the "home.tabs" feature. After
 * NavigationView.renderNavigationTabs runs, filterTabs reads the tabItemLayout field and gets each
 * child's key through tabKey. It matches those keys against the tokens from the navTabs setting
 * using TOKEN_MATCHERS, then sets non-matching children to GONE. Separately, after
 * HomePageActivity.onCreate, the window's navigation bar colour is set. Tokens are parsed once at
 * install and captured by the hook, so later setting changes are not seen by an installed hook.
 */
package io.github.ralnevan.fuckcainiao.features

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.getObjectOrNull
import com.github.zaldabex.ezxhelper.utils.hookAfter
import com.github.zaldabex.ezxhelper.utils.loadClass
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/**
 * 底部导航
 *
 *  ① navTabs：Hook NavigationView.renderNavigationTabs(itemList) 之后，按 tabItemLayout 每个子
 *     View 的 key 保留指定 Tab，其余 visibility=GONE（不删除）。
 *     「我的」未被保留时回退为保留最后一个 Tab。
 *  ② 进入首页时把系统导航栏颜色设为 0xFF1A1A1A。
 */
object HomeTabsFeature {

    /**
     * This class is loaded without a null check, unlike NavigationView below.
     */
    private const val CLS_HOME_ACTIVITY = "com.cainiao.wireless.homepage.view.activity.HomePageActivity"

    /** NavigationView。Hook renderNavigationTabs(itemList) 之后过滤 tabItemLayout。 */
    private const val CLS_NAV_VIEW = "com.cainiao.commonlibrary.navigation.NavigationView"
    /**
     * The field is read reflectively. If it is missing or not a LinearLayout, filtering is skipped
     * with a warning.
     */
    private const val FIELD_TAB_LAYOUT = "tabItemLayout"

    /** 系统导航栏颜色。 */
    private const val NAV_BAR_COLOR = 0xFF1A1A1A.toInt()

    /**
     * 每个 token 对应的 key 匹配规则，大小写敏感：
     *   home         → 首页：homepage* / home
     *   mine         → 我的：personal_center* / mine / my
     *   im / hudong  → 消息（im / im_*）/ 互动（hudong*）
     *   score        → 积分：cainiao_score* / 含 score
     * 不在表中的 token 按 key 精确或前缀匹配。
     */
    private val TOKEN_MATCHERS: Map<String, (String) -> Boolean> = mapOf(
        "home" to { k -> k == "homepage" || k == "home" || k.startsWith("homepage") },
        "mine" to { k -> k.startsWith("personal_center") || k == "mine" || k == "my" },
        "im" to { k -> k == "im" || k.startsWith("im_") },
        "hudong" to { k -> k.startsWith("hudong") },
        "score" to { k -> k.startsWith("cainiao_score") || k.contains("score") }
    )

    fun install() = Hooks.feature("home.tabs") {
        // ── ① 按 tabItemLayout 子 View 的 key 保留指定 Tab，其余 GONE ──
        val mode = Cfg.str("navTabs", "home,mine").lowercase()
        Hooks.mark("navTabs = $mode")

        // "keep" skips only the tab filtering. The navigation bar colour hook below is still
        // installed.
        if (mode != "keep") {
            // "hide" is shorthand for "home,mine". Tokens are split on ',' or '|', trimmed, and
            // blank entries are dropped, so "home | im,," becomes ["home", "im"]. Tokens are
            // lowercased, while key matching is case-sensitive.
            val tokens = (if (mode == "hide") "home,mine" else mode)
                .split(',', '|').map { it.trim() }.filter { it.isNotEmpty() }

            val navCls = loadClassOrNull(CLS_NAV_VIEW)
            if (navCls == null) {
                Hooks.mark("NavigationView 不存在，Tab 过滤跳过")
            } else {
                navCls.findMethod(isPublic = false) {
                    name == "renderNavigationTabs" && parameterTypes.size == 1
                }.hookAfter { param ->
                    try {
                        // thisObject is the NavigationView whose tabs were just rendered.
                        filterTabs(param.thisObject, tokens)
                    } catch (e: Throwable) {
                        Logx.e("过滤底部 Tab 失败", e)
                    }
                }
                Hooks.mark("NavigationView.renderNavigationTabs 之后按 key 过滤")
            }
        }

        // ── ② 首页 onCreate 之后设置系统导航栏颜色 ──
        loadClass(CLS_HOME_ACTIVITY).findMethod(isPublic = false) {
            name == "onCreate" && parameterTypes.size == 1
        }.hookAfter { param ->
            val activity = param.thisObject as? Activity ?: return@hookAfter
            try {
                activity.window?.apply {
                    navigationBarColor = NAV_BAR_COLOR
                    // navigationBarDividerColor only exists from API 28, hence the version guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        navigationBarDividerColor = NAV_BAR_COLOR
                    }
                }
            } catch (e: Throwable) {
                Logx.e("设置导航栏颜色失败", e)
            }
        }
    }

    /**
     * 按 [tokens] 决定 tabItemLayout 各子 View 的可见性：命中→VISIBLE，其余→GONE。
     * 「我的」未被保留时回退为保留最后一个子 View 并告警。仅改 visibility。
     */
    private fun filterTabs(navView: Any, tokens: List<String>) {
        val layout = navView.getObjectOrNull(FIELD_TAB_LAYOUT) as? LinearLayout
            ?: run { Logx.w("取不到 tabItemLayout，跳过 Tab 过滤"); return }

        val n = layout.childCount
        // Returning on an empty layout also keeps the keep[n - 1] access below in range.
        if (n == 0) return
        val children = ArrayList<View>(n)
        val keys = ArrayList<String?>(n)
        for (i in 0 until n) {
            val v = layout.getChildAt(i)
            children.add(v)
            keys.add(tabKey(v))
        }
        // A child with no key is hidden. Tokens missing from TOKEN_MATCHERS match the key exactly
        // or as a prefix, so token "shop" keeps key "shopping", and token "im" keeps "im_chat"
        // through its matcher.
        val keep = BooleanArray(n) { i ->
            val k = keys[i] ?: return@BooleanArray false
            tokens.any { t -> TOKEN_MATCHERS[t]?.invoke(k) ?: (k == t || k.startsWith(t)) }
        }
        // tokens 含 mine 但没有保留的 Tab 命中「我的」时，强制保留最后一个子 View。
        if ("mine" in tokens && (0 until n).none { keep[it] && isMine(keys[it]) }) {
            keep[n - 1] = true
            Logx.w("没按 key 认出「我的」，退回保留最后一个 Tab: ${keys.lastOrNull()}")
        }
        for (i in 0 until n) {
            // Children are only shown or hidden, never removed, so the layout's child count and
            // order stay intact.
            children[i].visibility = if (keep[i]) View.VISIBLE else View.GONE
        }
        Logx.d("底部 Tab 全部=$keys → 保留=${keys.filterIndexed { i, _ -> keep[i] }}")
    }

    /** key 是否命中「我的」TOKEN_MATCHERS["mine"]（personal_center* / mine / my，大小写敏感） */
    private fun isMine(key: String?): Boolean = key != null && TOKEN_MATCHERS.getValue("mine").invoke(key)

    /** 取子 View 的 key：先调 getKey()，为空再读字段 key；出错返回 null。 */
    private fun tabKey(view: View): String? = runCatching {
        (runCatching { view.javaClass.getMethod("getKey").invoke(view) }.getOrNull() as? String)
            ?: (view.getObjectOrNull("key") as? String)
    }.getOrNull()
}
