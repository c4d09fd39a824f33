/*
 * Replacement for the EzXHelper library (not served), written from this module's calls only.
 * It keeps what the host hands the module: the LoadPackageParam, whose class loader the utils load
 * the app's classes through, the module's path from initZygote, and the log tag.
 */
package com.github.zaldabex.ezxhelper.init

import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.callbacks.XC_LoadPackage

object EzXHelperInit {
    lateinit var lpparam: XC_LoadPackage.LoadPackageParam
        private set
    var modulePath: String? = null
        private set
    var logTag: String = "EzXHelper"
        private set

    fun initHandleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        this.lpparam = lpparam
    }

    fun setLogTag(tag: String) {
        logTag = tag
    }

    fun initZygote(startupParam: IXposedHookZygoteInit.StartupParam) {
        modulePath = startupParam.modulePath
    }
}
