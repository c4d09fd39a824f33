/*
 * Stand-in for the Xposed framework, the host program that loads this module; it is not rebuilt.
 * The host calls initZygote once, with the path of the module's APK.
 */
package de.robv.android.xposed

interface IXposedHookZygoteInit {
    fun initZygote(startupParam: StartupParam)

    class StartupParam(@JvmField val modulePath: String)
}
