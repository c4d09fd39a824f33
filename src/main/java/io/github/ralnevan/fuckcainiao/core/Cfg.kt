/*
 * Reads feature switches from a properties file that is located on the first lookup. The first
 * candidate path that is an existing file wins; otherwise the first whose parent directory exists;
 * otherwise the fixed path. If no file exists yet, the built-in template is written there and also
 * loaded into memory, so its values take effect at once. The bool, str and int getters read the
 * cached Properties and fall back to the caller's default when a value is missing or can't be
 * parsed. The file is read only once per process.
 */
package io.github.ralnevan.fuckcainiao.core

import android.app.AndroidAppHelper
import java.io.File
import java.io.FileInputStream
import java.io.StringReader
import java.util.Properties

/**
 * 外部配置读取（直接放文件改开关，不用重新编译）
 *
 * 路径：/sdcard/Android/data/com.cainiao.wireless/files/fuckcainiao.conf
 *   （找不到时再试菜鸟的外部 files-dir 与内部 files-dir）
 *
 * 取值：bool(key, def) / str(key, def) / int(key, def)；真值写 true/false、on/off、1/0、yes/no。
 */
object Cfg {
    const val FILE_NAME = "fuckcainiao.conf"

    // 固定路径：优先在这里找配置
    private const val FIXED_PATH = "/sdcard/Android/data/com.cainiao.wireless/files/fuckcainiao.conf"

    /** 候选配置路径：固定路径，拿得到 Application 时再加外部 / 内部 files-dir */
    private fun candidates(): List<File> {
        // Capacity 3 covers the fixed path plus at most two application directories.
        val list = ArrayList<File>(3)
        list += File(FIXED_PATH)
        try {
            // The application may not be available yet. Any throwable is swallowed, and then only
            // the fixed path stays a candidate.
            val app = AndroidAppHelper.currentApplication()
            if (app != null) {
                // getExternalFilesDir can return null when external storage is unavailable. In
                // that case only the internal files-dir is added.
                app.getExternalFilesDir(null)?.let { list += File(it, FILE_NAME) }
                list += File(app.filesDir, FILE_NAME)
            }
        } catch (_: Throwable) {
        }
        return list
    }

    /**
     * Loaded on the first getter call and never reloaded, so edits to the file need a process
     * restart.
     */
    private val props: Properties by lazy { load() }

    private fun load(): Properties {
        val p = Properties()
        // Example: no file exists anywhere, but the fixed path's parent directory does. The second
        // rule picks the fixed path, and the template is written there.
        val f = candidates().firstOrNull { it.isFile }
            ?: candidates().firstOrNull { it.parentFile?.isDirectory == true }
            ?: candidates().first()
        if (f.isFile) {
            // 模板以 UTF-8 写出，读回时也按 UTF-8
            runCatching { FileInputStream(f).reader().use { p.load(it) } }
                .onFailure { Logx.e("read config failed: ${f.absolutePath}", it) }
        } else {
            // 还没有配置文件时写入模板，用户打开即见全部开关与说明
            runCatching {
                // If mkdirs or writeText fails, load is never reached. p stays empty and every
                // getter returns its default.
                f.parentFile?.mkdirs()
                f.writeText(DEFAULTS)
                p.load(StringReader(DEFAULTS))
                Logx.i("config template written to ${f.absolutePath}")
            }.onFailure { Logx.e("write config template failed", it) }
        }
        return p
    }

    fun bool(key: String, def: Boolean): Boolean {
        // Example: " ON " becomes "on", which gives true. "maybe" matches neither list and returns
        // def.
        val v = props.getProperty(key)?.trim()?.lowercase() ?: return def
        return when (v) {
            "1", "true", "on", "yes" -> true
            "0", "false", "off", "no" -> false
            else -> def
        }
    }

    /**
     * A present but blank value such as "mineRemoveGroups=" returns def, not an empty string.
     */
    fun str(key: String, def: String): String =
        props.getProperty(key)?.trim()?.takeIf { it.isNotEmpty() } ?: def

    /**
     * Example: "08" gives 8, while "1.5" or a blank value gives def.
     */
    fun int(key: String, def: Int): Int = props.getProperty(key)?.trim()?.toIntOrNull() ?: def

    /** 当前生效值一行行 */
    fun snapshot(): String {
        val keys = listOf(
            "log", "feeds", "header", "sections", "navTabs", "floatBanner", "mine",
            "mineRemoveTitles", "mineRemoveGroups", "mineRemoveTypes",
            "mineH5", "mineH5Titles", "mineH5Selectors", "ads", "splash", "webProbe",
        )
        // Missing or blank keys show the placeholder, because str returns its default for them.
        return keys.joinToString("\n") { "$it = ${str(it, "(默认)")}" }
    }

    /** 没有配置文件时写入的模板（带全部开关的说明） */
    private val DEFAULTS = """
# FuckCainiao 配置文件（改完请强制停止菜鸟 App 再重新打开）
# 布尔值可写 true/false、1/0、on/off

# 是否输出调试日志（logcat: tag=FuckCainiao，同时写 LSPosed 日志）
log=true

# 首页「猜你喜欢」推荐流处理
#   off  = 彻底移除（推荐）：列表滚到包裹列表底部即结束，不会再有空白/卡住的区域
#   hide = 旧版行为：只把视图设为 GONE。视图仍在 RecyclerView 里，它的内部列表会
#          默默吃掉上滑手势 —— 这就是“上滑之后页面不对”的来源，不建议再用
#   keep = 保留原样
feeds=off

# 首页顶部（HomeHeaderSection）数据处理
#   first = 只保留第一条（旧版默认）
#   clean = 只删掉促销/奖励/VIP 这类运营位，保留功能图标
#   keep  = 不动
header=first

# CubeX 页面（CubeXLinearLayoutFragment）数据
#   first = 只保留第一条（旧版默认）
#   keep  = 不动
sections=first

# 底部导航 Tab（按 Tab 的 key 过滤，逗号分隔）
#   home,mine = 保留首页 + 我的（默认）
#   home      = 只留首页（旧版行为）
#   keep      = 全部保留
# 也可以直接写菜鸟的原始 key，例如 home,mine,im
navTabs=home,mine

# 首页底部悬浮 banner
#   hide / keep
floatBanner=hide

# 「我的」页面净化 + 关于入口
mine=true

# 我的页里要整组删掉的分组标题关键词（逗号分隔）
mineRemoveTitles=热门活动

# 要整组删掉的分组 group_id（逗号分隔，留空表示不按 id 删）
mineRemoveGroups=

# group_type 含这些词就整组删掉（广告/运营位）
mineRemoveTypes=ad,banner,promotion,promo,ads

# 首次渲染时把整页 group 结构 dump 到 files/mine_page.json，便于确认运营位真实 id
mineDump=true

# H5 页面净化（我的 = page.cainiao.com/cn-app-web/profile）
mineH5=true
# 按标题删整块（命中标题文字，删它所在的那一段）
mineH5Titles=热门活动
# 按 CSS 选择器删（限定在页面内容容器内）
mineH5Selectors=.adm-swiper-horizontal

# UC WebView DOM 探针：把 H5 页面里命中的节点链与父容器 HTML 打到日志（调试用）
webProbe=false

# 物流详情页广告位
ads=true

# 启动页 / 开屏广告
splash=true
""".trimIndent()
}
