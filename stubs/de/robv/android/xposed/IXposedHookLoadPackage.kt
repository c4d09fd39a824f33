/*
 * Stand-in for the Xposed framework, the host program that loads this module; it is not rebuilt.
 * A module that wants to act inside an app process implements this callback.
 */
package de.robv.android.xposed

import de.robv.android.xposed.callbacks.XC_LoadPackage

interface IXposedHookLoadPackage {
    fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam)
}
