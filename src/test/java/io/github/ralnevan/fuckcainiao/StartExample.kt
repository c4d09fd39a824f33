/*
 * The README's example: plays the Xposed framework's part in the target app's process, under
 * Robolectric, and no more. It reads assets/xposed_init from the module's APK, loads the class
 * named there, calls initZygote and handleLoadPackage, then runs the Application's onCreate
 * through the bridge, so that the module installs its features. Run: mvn -q test -Dtest=StartExample
 */
package io.github.ralnevan.fuckcainiao

import android.app.Application
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        loadModule(app, "com.cainiao.wireless")
        callOnCreate(app)
        // A second onCreate installs nothing again.
        callOnCreate(app)
    }

    companion object {
        private const val APK = "target/module.apk"

        fun loadModule(app: Application, packageName: String) {
            val entry = ZipFile(APK).use { zip ->
                zip.getInputStream(zip.getEntry("assets/xposed_init")).bufferedReader().readLine().trim()
            }
            val module = Class.forName(entry, true, app.classLoader).getDeclaredConstructor().newInstance()
            (module as IXposedHookZygoteInit).initZygote(IXposedHookZygoteInit.StartupParam(File(APK).absolutePath))
            val lpparam = XC_LoadPackage.LoadPackageParam(packageName, app.applicationInfo.processName, app.classLoader)
            (module as IXposedHookLoadPackage).handleLoadPackage(lpparam)
        }

        fun callOnCreate(app: Application) {
            XposedBridge.invokeHooked(Application::class.java.getMethod("onCreate"), app)
        }
    }
}
