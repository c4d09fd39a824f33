/*
 * Shortens start-up through WelcomeActivity while the splash setting is true, which is its
 * default. A before-hook on every onCreate overload finishes the activity on hot launches. Every
 * requestMamaAndRtbSplash overload is forced to return false.
 */
package io.github.ralnevan.fuckcainiao.features

import android.app.Activity
import com.github.zaldabex.ezxhelper.utils.findAllMethods
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.hookReturnConstant
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks

object SplashFeature {

    private const val CLS_WELCOME = "com.cainiao.wireless.homepage.view.activity.WelcomeActivity"

    fun install() {
        Hooks.feature("splash") {
            if (!Cfg.bool("splash", true)) {
                Hooks.mark("splash=false 不处理")
                return@feature
            }
            val welcome = loadClassOrNull(CLS_WELCOME) ?: run {
                Hooks.mark("WelcomeActivity 不存在，跳过")
                return@feature
            }
            findAllMethods(welcome) { name == "onCreate" }.hookBefore { param ->
                val activity = param.thisObject as? Activity ?: return@hookBefore
                val intent = activity.intent
                // A missing extra counts as false, so cold starts pass through. On a hot launch
                // finish is requested, but the original onCreate still runs after the hook.
                if (intent != null && intent.getBooleanExtra("isHotLaunch", false)) {
                    activity.finish()
                }
            }
            Hooks.mark("WelcomeActivity.onCreate 热启动直接 finish")

            // hookReturnConstant makes every matching overload return false without running its
            // body.
            findAllMethods(welcome) { name == "requestMamaAndRtbSplash" }
                .hookReturnConstant(false)
            Hooks.mark("WelcomeActivity.requestMamaAndRtbSplash -> false")
        }
    }
}
