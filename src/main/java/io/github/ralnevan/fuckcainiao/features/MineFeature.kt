/*
 * Hooks the host app's DX recycler adapter so that each list passed to setData is rewritten in
 * place before the original method runs. process runs three steps in a fixed order: a one-time
 * structure dump, removal of groups matched by configured title, id and type keywords, then
 * insertion of an about entry cloned from an existing row. Fields are read through reflective
 * getString calls, with a regex over the item's text as a fallback, so items lacking those methods
 * simply yield null. The whole feature is gated by the "mine" config flag.
 */
package io.github.ralnevan.fuckcainiao.features

import android.app.AndroidAppHelper
import com.github.zaldabex.ezxhelper.utils.findAllMethods
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.invokeMethodAutoAs
import com.github.zaldabex.ezxhelper.utils.loadClass
import io.github.ralnevan.fuckcainiao.AboutEntry
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx
import java.io.File

/**
 * 「我的」页模块化：
 * 1) DX 适配器 setData 时过滤掉运营位分组（按标题/group_id/group_type 匹配），并在退出项之前注入「关于 FuckCainiao」入口
 * 2) 首次进入「我的」时 dump 页面数据结构到日志/文件，便于定位规则
 */
object MineFeature {

    private const val CLS_DX_ADAPTER = "com.cainiao.wireless.cubex.mvvm.adapter.DXRecyclerViewAdapter"
    private const val KEY_QUIT = "guoguo_new_my_settings_quit"
    private const val DUMP_FILE = "mine_page.json"

    /**
     * Set on the first setData call, so the dump happens once per process; volatile so a write on
     * one thread is visible to others.
     */
    @Volatile private var dumped = false

    fun install() = Hooks.feature("mine") {
        if (!Cfg.bool("mine", true)) { Hooks.mark("mine=false 不处理"); return@feature }

        // Only overloads whose first parameter is a fastjson JSONArray are hooked; that array is a
        // MutableList, which lets process edit the adapter's data before setData stores it.
        findAllMethods(loadClass(CLS_DX_ADAPTER), false) { name == "setData" && parameterTypes.firstOrNull()?.name == "com.alibaba.fastjson.JSONArray" }
            .hookBefore { param ->
                @Suppress("UNCHECKED_CAST")
                val list = param.args[0] as? MutableList<Any> ?: return@hookBefore
                // Exceptions are logged and swallowed, so the original setData still runs with the
                // list in whatever state it reached.
                try {
                    process(list)
                } catch (t: Throwable) { Logx.e("处理「我的」页面数据失败", t) }
            }
        Hooks.mark("DXRecyclerViewAdapter.setData 过滤 group / 注入关于入口")
    }

    private fun process(data: MutableList<Any>) {
        // The dump comes first so the log and file show every group, including those about to be
        // removed.
        dumpOnce(data)
        removeOperationalGroups(data)
        injectAboutEntry(data)
    }

    // ---------------- 过滤分组 ----------------

    private fun removeOperationalGroups(data: MutableList<Any>) {
        // Settings are re-read on every call, so config changes take effect on the next setData;
        // lists split on commas or pipes.
        val titleKw = csv(Cfg.str("mineRemoveTitles", "热门活动"))
        val groupIds = csv(Cfg.str("mineRemoveGroups", ""))
        val typeKw = csv(Cfg.str("mineRemoveTypes", "ad,banner,promotion,promo,ads,advert"))

        val removed = ArrayList<String>()
        data.removeAll { item ->
            val text = item.toString() // JSONObject 的 toString 含字段，足够用来做关键字匹配
            // Removing spaces lets the regex fallback match "group_id": "x" as well as
            // "group_id":"x".
            val compact = text.replace(" ", "")
            val gid = field(item, "group_id") ?: extractKv(compact, "group_id")
            val gtype = field(item, "group_type") ?: extractKv(compact, "group_type")
            val title = titleOf(item)

            // An item is dropped if any rule hits; title keywords are also searched in the full
            // text, so a keyword appearing in any field removes the group.
            val drop = (
                // 底部占位分组
                gid.equals("entertainment", true) || gtype.equals("bottom_place_holder", true) ||
                titleKw.any { kw -> (title?.contains(kw, true) == true) || text.contains(kw, true) } ||
                groupIds.any { id -> gid.equals(id, true) } ||
                typeKw.any { t -> typeTokenMatches(gtype, t) }
            )
            if (drop) removed.add("id=$gid type=$gtype title=$title")
            drop
        }
        if (removed.isNotEmpty()) removed.forEach { Logx.d("移除「我的」分组: $it") }
        else if (titleKw.isNotEmpty()) Logx.d("没有分组命中 $titleKw（看 dump 出来的结构）")
    }

    /** 按下划线/横杠/点分词后做 token 级匹配，避免 "ad" 误伤 "header" 这类子串 */
    private fun typeTokenMatches(type: String?, kw: String): Boolean {
        if (type == null) return false
        val t = type.trim().lowercase()
        val k = kw.trim().lowercase()
        if (k.isEmpty()) return false
        if (t == k) return true
        // Example: type "promo_banner" with keyword "ad" splits into promo and banner, and neither
        // starts with "ad", so it is kept; keyword "promo" matches the first token.
        return t.split('_', '-', '.').any { it == k || it.startsWith(k) }
    }

    private fun titleOf(item: Any): String? {
        field(item, "group_title")?.let { return it }
        field(item, "title")?.let { return it }
        field(item, "group_name")?.let { return it }
        // Looks into the nested objects in the listed order and returns the first non-empty title;
        // a missing method or key yields null instead of throwing.
        return runCatching {
            listOf("materialContentMapper", "template", "data", "bizData").firstNotNullOfOrNull { key ->
                item.invokeMethodAutoAs<Any>("getJSONObject", key)?.let {
                    field(it, "groupTitle") ?: field(it, "title") ?: field(it, "group_title")
                }
            }
        }.getOrNull()
    }

    // ---------------- 注入关于入口 ----------------

    private fun injectAboutEntry(data: MutableList<Any>) {
        var quitIdx = findQuitIndex(data)
        // Both -1 (no quit row) and 0 (quit is the first row) skip injection.
        if (quitIdx <= 0) {
            Logx.d("没找到退出项，跳过注入（条目数 ${data.size}）")
            return
        }
        // The row just above the quit entry is cloned, and the clone is inserted at that row's
        // index. Example: with quit at 7, the clone of row 6 goes to 6, the old row 6 moves to 7,
        // and quit moves to 8.
        quitIdx -= 1
        @Suppress("UNCHECKED_CAST")
        val src = data[quitIdx] as? Map<String, Any?> ?: return
        val clone = cloneItem(src)
        applyAboutContent(clone)
        data.add(quitIdx, clone)
        Logx.d("已注入「关于 FuckCainiao」入口，位置 $quitIdx/${data.size}")
    }

    private fun findQuitIndex(data: List<Any>): Int {
        for (i in data.indices.reversed()) {
            val tmpl = (data[i] as? Map<*, *>)?.get("template") as? Map<*, *> ?: continue
            if (tmpl["name"] == KEY_QUIT) return i
        }
        return -1
    }

    private fun cloneItem(src: Map<String, Any?>): MutableMap<String, Any?> {
        // Shallow copy; materialContentMapper is copied one level as well so applyAboutContent
        // does not alter the source row. Other nested maps stay shared.
        val clone = HashMap(src)
        @Suppress("UNCHECKED_CAST")
        val c = src["materialContentMapper"] as? Map<String, Any?>
        if (c != null) clone["materialContentMapper"] = HashMap(c)
        return clone
    }

    private fun applyAboutContent(item: MutableMap<String, Any?>) {
        item["adUtArgs"] = "xxx"
        item["utLdArgs"] = "xxx"
        item["id"] = "114514"
        item["materialId"] = "114514"
        item["pitId"] = "114514"
        @Suppress("UNCHECKED_CAST")
        val c = item["materialContentMapper"] as? MutableMap<String, Any?> ?: return
        c["hasGroupHeader"] = ""
        c["groupTitle"] = ""
        c["title"] = "关于 FuckCainiao"
        c["title_right"] = "版本 ${AboutEntry.versionText()}"
        c["type"] = "normal"
        c["jumpUrl"] = "guoguo://go/about_fuck_cainiao"
    }

    // ---------------- 数据 dump（用于后续定位被过滤的运营位） ----------------

    private fun dumpOnce(data: List<Any>) {
        if (dumped) return
        dumped = true
        val lines = ArrayList<String>()
        data.forEachIndexed { i, o ->
            val gid = field(o, "group_id")
            val gtype = field(o, "group_type")
            val gtitle = field(o, "group_title") ?: field(o, "title")
            val tmpl = (o as? Map<*, *>)?.get("template")?.let { (it as? Map<*, *>)?.get("name") }
            lines.add("[$i] id=$gid type=$gtype title=$gtitle template=$tmpl")
        }
        Logx.d("「我的」页面分组结构:\n" + lines.joinToString("\n"))

        if (!Cfg.bool("mineDump", true)) return
        // A null application returns quietly; write errors are only logged. Since dumped is
        // already set, there is no retry.
        runCatching {
            val ctx = AndroidAppHelper.currentApplication() ?: return
            // Prefers app-specific external storage and falls back to internal storage when it is
            // unavailable.
            val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
            val f = File(dir, DUMP_FILE)
            f.writeText(data.joinToString(prefix = "[\n", postfix = "\n]", separator = ",\n"))
            Logx.d("「我的」页面数据已 dump 到 ${f.absolutePath}")
        }.onFailure { Logx.w("dump 失败: ${it.message}") }
    }

    // ---------------- 工具 ----------------

    private fun csv(raw: String) = raw.split(',', '|')
        .map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Captures the value after the key, with optional quotes and a : or = separator, up to the
     * next quote, comma or brace; e.g. "group_id":"abc" gives abc.
     */
    private fun extractKv(compact: String, key: String): String? = runCatching {
        Regex("[\"']?${Regex.escape(key)}[\"']?\\s*[:=]\\s*[\"']?([^\"',}]+)", RegexOption.IGNORE_CASE)
            .find(compact)?.groupValues?.get(1)?.trim()
    }.getOrNull()

    /**
     * Empty strings count as absent, so the callers' ?: fallbacks move on to the next source.
     */
    private fun field(item: Any, name: String): String? =
        runCatching { (item.invokeMethodAutoAs<Any>("getString", name) as? String)?.takeIf { it.isNotEmpty() } }.getOrNull()
}
