/*
 * Runs each feature's installer block and records the outcome under the feature's name. The
 * outcome is "ok" on success, or the exception class and message on failure. A failing block is
 * logged and doesn't stop later features. The records keep insertion order, and a repeated name
 * overwrites its result in place.
 */
package io.github.ralnevan.fuckcainiao.core

object Hooks {
    private val results = LinkedHashMap<String, String>()

    fun feature(name: String, block: () -> Unit) {
        try {
            block()
            results[name] = "ok"
            Logx.d("feature[$name] installed")
        } catch (t: Throwable) {
            results[name] = "fail: ${t.javaClass.simpleName}: ${t.message}"
            Logx.e("feature[$name] install failed", t)
        }
    }

    fun mark(what: String) = Logx.d("  - $what")

    fun report(): String = buildString {
        appendLine("已安装 feature：")
        results.forEach { (k, v) ->
            append(if (v == "ok") "✔ " else "✘ ")
            append(k)
            // Only failures get their detail appended after the name.
            if (v != "ok") append("  ($v)")
            appendLine()
        }
    }.trimEnd()

    fun okCount(): Int = results.values.count { it == "ok" }
    fun totalCount(): Int = results.size
}
