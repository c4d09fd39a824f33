/*
 * Stand-in for the helper that the Xposed framework (the host program, not rebuilt) ships in
 * android.app: it answers the Application of the running process.
 */
package android.app

object AndroidAppHelper {
    @JvmStatic
    fun currentApplication(): Application? = ActivityThread.currentApplication()
}
