/*
 * Trims the home page header data after the app's HomeHeaderSection.processHeaderData runs,
 * editing its first argument in place. That argument is treated as a list of rows, and rows, their
 * bizData and their items are all reached through reflective size/get/remove calls. The "header"
 * setting picks the path: "keep" installs no hook, "clean" drops rows by type through pruneAdRows,
 * and any other value goes through keepFirstRow. Errors inside the hook are logged and swallowed.
 */
package io.github.ralnevan.fuckcainiao.features

import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.hookAfter
import com.github.zaldabex.ezxhelper.utils.invokeMethodAutoAs
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/** 首页顶部区域（Hook HomeHeaderSection.processHeaderData） */
object HeaderFeature {

    private const val KEY_EXCHANGE_OLD_THINGS = "exchange_old_things" // 「换闲置」图标
    private const val CLS_HEADER = "com.cainiao.wireless.homepage.v9.HomeHeaderSection"

    /** clean 模式：按 type 移除的广告/会员行。 */
    private val PRUNE_PREFIX = listOf("promotion")
    private val PRUNE_EXACT = setOf("user_award", "vip3_member")

    fun install() = Hooks.feature("home.header") {
        // The mode is read once at install time and captured by the hook.
        val mode = Cfg.str("header", "first").lowercase()
        if (mode == "keep") { Hooks.mark("header=keep 顶部区域不处理"); return@feature }

        val headerCls = loadClassOrNull(CLS_HEADER)
        if (headerCls == null) { Hooks.mark("HomeHeaderSection 不存在，跳过"); return@feature }

        // Only a non-public method named processHeaderData with exactly two parameters matches.
        headerCls.findMethod(isPublic = false) {
            name == "processHeaderData" && parameterTypes.size == 2
        }.hookAfter { param ->
            val header = param.args[0] ?: return@hookAfter
            try {
                if (mode == "clean") pruneAdRows(header) else keepFirstRow(header)
            } catch (e: Throwable) {
                Logx.e("处理顶部数据失败", e)
            }
        }
        Hooks.mark("HomeHeaderSection.processHeaderData ($mode)")
    }

    /** 只保留第一行，并从第一行中移除「换闲置」图标。 */
    private fun keepFirstRow(header: Any) {
        // If size cannot be read, nothing is removed. Rows are removed from the last one down to
        // index 1, so earlier indices never shift: with 4 rows, indices 3, 2 and 1 go and row 0
        // stays. With 0 or 1 rows, nothing is removed.
        val rows = header.invokeMethodAutoAs<Int>("size") ?: return
        // 1. 移除第二行及之后的所有行
        for (i in rows - 1 downTo 1) header.invokeMethodAutoAs<Any>("remove", i)
        // 2. 取第一行，移除「换闲置」图标
        val firstRow = header.invokeMethodAutoAs<Any>("get", 0) ?: return
        val bizData = firstRow.invokeMethodAutoAs<Any>("get", "bizData") ?: return
        val items = bizData.invokeMethodAutoAs<Any>("get", "items") ?: return
        val n = items.invokeMethodAutoAs<Int>("size") ?: return
        // Only the first matching item is removed. The break matters because the removal shifts
        // later indices and makes n stale.
        for (i in 0 until n) {
            val item = items.invokeMethodAutoAs<Any>("get", i) ?: continue
            if (item.invokeMethodAutoAs<Any>("get", "key") == KEY_EXCHANGE_OLD_THINGS) {
                items.invokeMethodAutoAs<Any>("remove", i)
                break
            }
        }
    }

    /** clean 模式：按 type 移除促销/会员行。 */
    private fun pruneAdRows(header: Any) {
        val size = header.invokeMethodAutoAs<Int>("size") ?: return
        // Rows are walked backwards so that removing row i does not shift rows not yet visited.
        // Rows with no type are kept.
        for (i in size - 1 downTo 0) {
            val row = header.invokeMethodAutoAs<Any>("get", i) ?: continue
            val type = row.invokeMethodAutoAs<Any>("get", "type")?.toString() ?: continue
            // The prefix match ignores case, so "Promotion_top" is removed. The exact set is
            // case-sensitive, so "User_Award" stays.
            if (type in PRUNE_EXACT || PRUNE_PREFIX.any { type.startsWith(it, true) }) {
                header.invokeMethodAutoAs<Any>("remove", i)
                Logx.d("移除顶部行: $type")
            }
        }
    }
}
