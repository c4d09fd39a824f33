/*
 * Injects a DOM-cleaning script into the host's UC WebViews, unless the "mineH5" setting is false.
 * The script text is built once from settings when the feature installs. Each constructed WebView
 * then gets five delayed evaluateJavascript calls with it. Inside the page, the script does
 * nothing unless the URL contains profile/index.html. On the first matching run it defines
 * window.__fcClean and a debounced MutationObserver; later runs only call __fcClean again.
 */
package io.github.ralnevan.fuckcainiao.features

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import com.github.zaldabex.ezxhelper.utils.hookAllConstructorAfter
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/**
 * "我的" Tab 内嵌 H5（URL 含 profile/index.html，UC WebView）的清理。
 *
 * 在 WebView 层按 DOM 文本与容器类名隐藏模块。
 *
 * 默认清理范围（`mineH5Selectors` 与 `mineH5Titles` 都可自定义，用 `,` 或 `|` 分隔）：
 *   - selectors: [`.adm-swiper-horizontal`]
 *   - titles:    ["热门活动"]
 *
 * 按标题隐藏时，隐藏的是 `.adm-pull-to-refresh-content` 内容区下包含该标题的直接子节点。
 * MutationObserver 在 DOM 变化后 120ms 去抖再清理一次。
 */
object H5CleanFeature {

    // UC 内核 WebView 类
    private const val CLS_UC_WEBVIEW = "com.uc.webview.export.WebView"

    // profile 页面判定的 URL 子串
    private const val TARGET_URL = "profile/index.html"

    /**
     * This is the parameter type used in the reflective lookup of evaluateJavascript(String,
     * ValueCallback).
     */
    private val CB_TYPE: Class<*> = ValueCallback::class.java

    /**
     * 会被 `evaluateJavascript(…)` 注入的初始化脚本。
     *
     * 用 IIFE 包起来，状态留在 window 下；重复注入时只再执行一次清理。
     */
    private val CLEAN_JS_TEMPLATE = """
(function(){
  if (location.href.indexOf('__URL__') < 0) return '{"skip":1}';
  if (window.__fcH5) { if (window.__fcClean) window.__fcClean(); return '{"already":1}'; }
  window.__fcH5 = 1;
  var TITLES = __TITLES__;
  var SELECTORS = __SELECTORS__;
  function content(){
    var c = document.querySelector('.adm-pull-to-refresh-content');
    if (!c) return null;
    return c.children.length > 1 ? c.children[1] : c;
  }
  function hide(el, why){
    if (!el || el.getAttribute('data-fc-hidden') === why) return;
    el.style.display = 'none';
    el.setAttribute('data-fc-hidden', why);
  }
  function sectionOf(node, box){
    var p = node;
    while (p && p.parentElement !== box) p = p.parentElement;
    return (p && p.parentElement === box) ? p : null;
  }
  window.__fcClean = function(){
    try {
      var box = content();
      if (!box) return 0;
      var hits = 0;
      if (TITLES.length) {
        var all = box.querySelectorAll('*');
        for (var i = 0; i < all.length; i++) {
          var el = all[i];
          if (el.children.length) continue;
          var t = (el.textContent || '').trim();
          if (!t) continue;
          for (var k = 0; k < TITLES.length; k++) {
            if (t.indexOf(TITLES[k]) === 0) {
              var sec = sectionOf(el, box);
              if (sec) { hide(sec, 'title'); hits++; }
            }
          }
        }
      }
      for (var s = 0; s < SELECTORS.length; s++) {
        var nodes = box.querySelectorAll(SELECTORS[s]);
        for (var n = 0; n < nodes.length; n++) { hide(nodes[n], 'sel'); hits++; }
      }
      return hits;
    } catch (e) { return -1; }
  };
  window.__fcClean();
  var mo = new MutationObserver(function(){
    if (window.__fcTimer) clearTimeout(window.__fcTimer);
    window.__fcTimer = setTimeout(function(){ window.__fcClean(); }, 120);
  });
  mo.observe(document.body, { childList: true, subtree: true });
  return '{"installed":1}';
})()
    """.trim()

    fun install() {
        Hooks.feature("h5.clean") {
            // Cleaning is on by default, so it runs when the setting is absent.
            if (!Cfg.bool("mineH5", true)) {
                Hooks.mark("mineH5=false 不做 H5 净化")
                return@feature
            }
            val webViewCls = loadClassOrNull(CLS_UC_WEBVIEW)
            if (webViewCls == null) {
                Hooks.mark("${CLS_UC_WEBVIEW} 不存在")
                return@feature
            }
            // The script is built once here, so every WebView shares the titles and selectors read
            // at install time.
            val js = buildJs()
            // 每个 WebView 构造完成后都注册多阶段注入；只有 profile/index.html 页会实际执行清理。
            webViewCls.hookAllConstructorAfter { p ->
                scheduleInject(p.thisObject, js)
            }
            Hooks.mark("UC WebView 注入 H5 净化脚本（profile/index.html）")
        }
    }

    private fun buildJs(): String {
        // For example, "热门活动| 签到 ," becomes ["热门活动","签到"] and then the text "热门活动","签到" between
        // the brackets; double quotes inside a value are backslash-escaped.
        val titles = csv(Cfg.str("mineH5Titles", "热门活动"))
            .joinToString(",") { "\"${it.replace("\"", "\\\"")}\"" }
        val sels = csv(Cfg.str("mineH5Selectors", ".adm-swiper-horizontal"))
            .joinToString(",") { "\"${it.replace("\"", "\\\"")}\"" }
        // Newlines are collapsed to spaces; this is harmless because the template has no //
        // comments and its statements end in semicolons or braces.
        return CLEAN_JS_TEMPLATE
            .replace("__URL__", TARGET_URL)
            .replace("__TITLES__", "[$titles]")
            .replace("__SELECTORS__", "[$sels]")
            .replace("\n", " ")
    }

    /**
     * 延时多阶段注入：在 5 个时点各注入一次。
     */
    private fun scheduleInject(webView: Any, js: String) {
        // The Handler is bound to the main looper, so every injection runs on the UI thread.
        val h = Handler(Looper.getMainLooper())
        // Delays count from construction at 2.5s, 6s, 11s, 18s and 30s. Non-profile pages return
        // skip each time, and after the first matching run the rest hit the "already" branch and
        // just re-clean.
        for (delay in longArrayOf(2500L, 6000L, 11000L, 18000L, 30000L)) {
            h.postDelayed({ evalJs(webView, js) }, delay)
        }
    }

    private fun evalJs(webView: Any, js: String) {
        try {
            // The method is looked up on the object's runtime class each time, because the WebView
            // class is only known as Any here.
            val m = webView.javaClass.getMethod(
                "evaluateJavascript", String::class.java, CB_TYPE
            )
            val cb = object : ValueCallback<String?> {
                override fun onReceiveValue(r: String?) {
                    r?.let {
                        // Only the install result is logged; "skip" and "already" responses are
                        // dropped silently.
                        if ("installed" in it || "err" in it) Logx.d("h5Clean: $it")
                    }
                }
            }
            m.invoke(webView, js, cb)
        } catch (t: Throwable) {
            Logx.w("h5Clean 注入失败: ${t.message}")
        }
    }

    /**
     * Both ',' and '|' act as separators, and blank entries are dropped; an all-blank setting
     * yields an empty list, which becomes [] in the script.
     */
    private fun csv(raw: String): List<String> = raw
        .split(',', '|')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}
