/*
 * Stand-in for the Xposed framework, the host program that loads this module; it is not rebuilt.
 * LoadPackageParam tells a module which app process it was loaded into.
 */
package de.robv.android.xposed.callbacks

abstract class XC_LoadPackage {
    class LoadPackageParam(
        @JvmField val packageName: String,
        @JvmField val processName: String,
        @JvmField val classLoader: ClassLoader,
    )
}
