/*
 * Test helper: each test starts from a clean host (no hooks, settings not yet read, no dump made),
 * optionally writes fuckcainiao.conf, then loads and installs the module exactly as StartExample
 * does. Hooked members are then called through the bridge's host-side call, as the app would.
 */
package io.github.ralnevan.fuckcainiao

import android.app.Application
import de.robv.android.xposed.XposedBridge
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks
import io.github.ralnevan.fuckcainiao.core.Logx
import io.github.ralnevan.fuckcainiao.features.MineFeature
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun start(conf: String? = null, dir: File? = app.getExternalFilesDir(null), packageName: String = "com.cainiao.wireless") {
        reset()
        if (conf != null) File(dir, Cfg.FILE_NAME).writeText(conf)
        StartExample.loadModule(app, packageName)
        StartExample.callOnCreate(app)
    }

    /** Calls the declared method [name] of [owner] taking args.size parameters, through the bridge. */
    fun call(owner: Class<*>, name: String, target: Any?, vararg args: Any?): Any? {
        val method = owner.declaredMethods.first { it.name == name && it.parameterTypes.size == args.size }
        return XposedBridge.invokeHooked(method, target, *args)
    }

    fun <T> create(cls: Class<T>): T = cls.cast(XposedBridge.invokeHooked(cls.getConstructor(), null))

    fun logs(): List<String> = ShadowLog.getLogsForTag(Logx.TAG).map { it.msg }

    private fun reset() {
        (field(XposedBridge::class.java, "hooks").get(null) as MutableMap<*, *>).clear()
        (field(Hooks::class.java, "results").get(null) as MutableMap<*, *>).clear()
        field(MineFeature::class.java, "dumped").setBoolean(null, false)
        val props = field(Cfg::class.java, "props\$delegate").get(null)
        val load = Cfg::class.java.getDeclaredMethod("load").apply { isAccessible = true }
        field(props.javaClass, "initializer").set(props, { load.invoke(Cfg) })
        field(props.javaClass, "_value").set(props, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
}
