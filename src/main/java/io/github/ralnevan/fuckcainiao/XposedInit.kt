/*
 * Serves as the module entry for both Xposed callbacks. initZygote hands the startup data to
 * EzXHelper. handleLoadPackage acts only for the target package: it initialises EzXHelper and
 * hooks the no-argument Application.onCreate. Once that onCreate returns, installAll turns logging
 * on or off from Cfg, installs each feature in a fixed order and logs the Hooks summary.
 */
package io.github.ralnevan.fuckcainiao

import com.github.zaldabex.ezxhelper.init.EzXHelperInit
import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.hookAfter
import com.github.zaldabex.ezxhelper.utils.loadClass
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx
import io.github.ralnevan.fuckcainiao.features.FeedsFeature
import io.github.ralnevan.fuckcainiao.features.H5CleanFeature
import io.github.ralnevan.fuckcainiao.features.HeaderFeature
import io.github.ralnevan.fuckcainiao.features.HomeTabsFeature
import io.github.ralnevan.fuckcainiao.features.LogisticsFeature
import io.github.ralnevan.fuckcainiao.features.MineFeature
import io.github.ralnevan.fuckcainiao.features.PackageListFeature
import io.github.ralnevan.fuckcainiao.features.SectionsFeature
import io.github.ralnevan.fuckcainiao.features.SplashFeature
import io.github.ralnevan.fuckcainiao.features.WebProbeFeature

/**
 * Xposed 入口。
 *
 * handleLoadPackage 仅 Hook Application.onCreate，进程起来后再装其余 Hook（只装一次）。
 */
class XposedInit : IXposedHookLoadPackage, IXposedHookZygoteInit {

    /**
     * Set once by installAll so a later onCreate in the same instance installs nothing. It is
     * volatile so the write is visible to other threads.
     */
    @Volatile
    private var installed = false

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        // Any other package returns here, so no hooks are placed in it.
        if (lpparam.packageName != PKG_CAINIAO) return
        EzXHelperInit.initHandleLoadPackage(lpparam)
        EzXHelperInit.setLogTag("FuckCainiao")

        // Hooking after onCreate defers every feature install until the application has run its
        // own startup.
        loadClass(CLS_APPLICATION).findMethod { name == "onCreate" && parameterTypes.isEmpty() }
            .hookAfter { installAll(lpparam.processName) }
    }

    private fun installAll(processName: String) {
        if (installed) return
        installed = true
        // Logging is set first, so messages from the installs below follow the "log" setting,
        // which defaults to on.
        Logx.enabled = Cfg.bool("log", true)
        Logx.i("FuckCainiao ${AboutEntry.versionText()} -> $processName")

        HomeTabsFeature.install()
        FeedsFeature.install()
        HeaderFeature.install()
        PackageListFeature.install()
        SectionsFeature.install()
        MineFeature.install()
        H5CleanFeature.install()
        LogisticsFeature.install()
        SplashFeature.install()
        WebProbeFeature.install()
        // AboutEntry comes last, so the later report includes every feature above.
        AboutEntry.install()

        Logx.i("install done: ${Hooks.okCount()}/${Hooks.totalCount()}\n${Hooks.report()}")
    }

    override fun initZygote(startupParam: IXposedHookZygoteInit.StartupParam) {
        EzXHelperInit.initZygote(startupParam)
    }

    companion object {
        private const val PKG_CAINIAO = "com.cainiao.wireless"
        private const val CLS_APPLICATION = "android.app.Application"
    }
}
