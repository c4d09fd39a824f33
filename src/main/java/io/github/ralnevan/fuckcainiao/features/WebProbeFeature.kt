/*
 * Optional diagnostic that logs a JSON outline of the DOM of profile/index.html pages shown in the
 * app's UC WebView. When webProbe is enabled, each new WebView gets five delayed script injections
 * on the main thread. The script itself returns a skip marker on any other page. All results pass
 * through one check that logs an outline only when its hash differs from the last one logged, so
 * lastHash is shared by every WebView.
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

object WebProbeFeature {

    private const val CLS_UC_WEBVIEW = "com.uc.webview.export.WebView"
    private const val KEYWORD = "热门活动"
    private const val TARGET_URL = "profile/index.html"
    /**
     * Second parameter type used to find the two-argument evaluateJavascript by reflection.
     */
    private val CB_TYPE: Class<ValueCallback<*>> = ValueCallback::class.java

    /**
     * 注入脚本：仅在 profile/index.html 页面上，把根容器的子块及其子元素
     * 的 DOM 纲要以 JSON 字符串回传。
     */
    private val OUTLINE_JS = """
(function(){
  try{
    if (location.href.indexOf('profile/index.html') < 0) return '{"skip":1}';
    var root = document.querySelector('.adm-pull-to-refresh-content') || document.body;
    function desc(el, d, path){
      var r = el.getBoundingClientRect();
      var t = (el.textContent || '').replace(/\s+/g, ' ').trim().slice(0, 42);
      var cls = (typeof el.className === 'string') ? el.className : '';
      return { d: d, path: path, tag: el.tagName, id: el.id || '', cls: cls.slice(0, 48),
               top: Math.round(r.top), h: Math.round(r.height), text: t };
    }
    var out = { url: location.href.split('?')[0], sections: [] };
    var kids = root.children;
    for (var i = 0; i < kids.length && i < 20; i++){
      var c = kids[i];
      out.sections.push(desc(c, 1, '' + i));
      if (c.getBoundingClientRect().height < 40) continue;
      var g = c.children;
      for (var j = 0; j < g.length && j < 25; j++){
        out.sections.push(desc(g[j], 2, i + '.' + j));
      }
    }
    return JSON.stringify(out);
  }catch(e){ return '{"err":"' + e + '"}'; }
})()
    """.trim()

    /**
     * Volatile so a hash written in one callback is seen by the next; it holds the hash of the
     * most recently logged outline.
     */
    @Volatile private var lastHash: Int = 0

    fun install() {
        Hooks.feature("web.probe") {
            if (!Cfg.bool("webProbe", false)) {
                Hooks.mark("webProbe=false 不装探针")
                return@feature
            }
            val cls = loadClassOrNull(CLS_UC_WEBVIEW) ?: run {
                Hooks.mark("com.uc.webview.export.WebView 不存在")
                return@feature
            }
            cls.hookAllConstructorAfter { param ->
                scheduleProbe(param.thisObject!!)
            }
            Hooks.mark("UC WebView 构造后延迟注入 DOM 结构探针")
        }
    }

    private fun scheduleProbe(webView: Any) {
        // Main-looper posts run at 3, 7, 12, 18 and 26 seconds, and each post keeps a reference to
        // the WebView until it runs.
        val h = Handler(Looper.getMainLooper())
        // 多次延迟注入：页面内容异步加载，结果变化时才记录
        listOf(3000L, 7000L, 12000L, 18000L, 26000L).forEach { delay ->
            h.postDelayed({ evalJs(webView, OUTLINE_JS) }, delay)
        }
    }

    private fun evalJs(webView: Any, js: String) {
        runCatching {
            val cb = ValueCallback<String?> { result ->
                val s = result ?: ""
                // Empty results, the literal null and the skip marker (JSON-encoded by the callback,
                // so its quotes arrive escaped) are dropped; error JSON from the catch branch passes.
                if (s.isNotEmpty() && s != "null" && !s.replace("\\\"", "\"").contains("\"skip\":1")) {
                    val h = s.hashCode()
                    // Five probes returning the same string log it once; a changed outline is
                    // logged and becomes the new reference.
                    if (h != lastHash) {
                        lastHash = h
                        Logx.d("webOutline: $s")
                    }
                }
            }
            // Looked up on the runtime class on every call; any exception, such as a missing
            // method, is logged as a warning.
            webView.javaClass.getMethod(
                "evaluateJavascript", String::class.java, CB_TYPE
            ).invoke(webView, js, cb)
        }.onFailure { Logx.w("webProbe 注入失败: ${it.message}") }
    }
}
