/*
 * Turns one custom-scheme link into a local about dialog. install registers a before-hook, through
 * Hooks.feature, on each Activity.startActivity overload whose first parameter is an Intent. When
 * that Intent's data string begins with URL_ABOUT, the launch is cancelled and showDialog lists
 * the version, Hooks.report and Cfg.snapshot.
 */
package io.github.ralnevan.fuckcainiao

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.github.zaldabex.ezxhelper.utils.findAllMethods
import com.github.zaldabex.ezxhelper.utils.hookBefore
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx

/**
 * 「关于」入口。
 *
 *  - Hook `Activity.startActivity`，当目标 Intent 的 dataString 命中 `guoguo://go/about_fuck_cainiao` 时拦截，
 *    改为弹本地"关于/hook 状态"对话框。
 */
object AboutEntry {
    const val URL_ABOUT = "guoguo://go/about_fuck_cainiao"
    private const val DONATE_URL = "https://donate.example/"

    fun versionText(): String = "1.0.0 (1)"

    fun install() {
        Hooks.feature("about.entry") {
            findAllMethods(
                Activity::class.java
            ) { name == "startActivity" && parameterTypes.firstOrNull()?.name == "android.content.Intent" }.hookBefore { param ->
                val intent = param.args[0] as? Intent ?: return@hookBefore
                // A null dataString makes this comparison false, so Intents with no data pass
                // through. The prefix match still catches the URL when a query string follows it.
                if (intent.dataString?.startsWith(URL_ABOUT) != true) return@hookBefore
                // The result is set before the Activity check, so the real launch is skipped even
                // if no dialog can be shown.
                param.result = null
                val activity = param.thisObject as? Activity ?: return@hookBefore
                // A failure here is logged instead of being thrown into the app's own
                // startActivity call.
                runCatching { showDialog(activity) }.onFailure { Logx.e("显示关于弹窗失败", it) }
            }
        }
    }

    private fun showDialog(activity: Activity) {
        val msg = buildString {
            append("版本 ").append(versionText()).append("\n\n")
            append("【hook 状态】\n").append(Hooks.report()).append("\n\n")
            append("【当前配置】\n").append(Cfg.snapshot()).append("\n\n")
            append("配置文件：\n").append("/sdcard/Android/data/com.cainiao.wireless/files/fuckcainiao.conf")
        }
        AlertDialog.Builder(activity)
            .setTitle("关于 FuckCainiao")
            .setMessage(msg)
            .setPositiveButton("捐赠") { _, _ ->
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL))) }
            }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }
}
