/*
 * Sends each message both to logcat under TAG and to the Xposed log. Each sink is wrapped in
 * runCatching, so a logging error never reaches the caller. Only d, and i through it, honour
 * enabled; w and e always log.
 */
package io.github.ralnevan.fuckcainiao.core

import android.util.Log
import de.robv.android.xposed.XposedBridge

/**
 * 日志统一出口：
 *  - 写 Android logcat（adb logcat -s FuckCainiao 看）
 *  - 同时写一份到 LSPosed 自己的日志里（XposedBridge.log）
 */
object Logx {
    const val TAG = "FuckCainiao"

    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    @Volatile
    var enabled: Boolean = true

    fun d(msg: String) {
        if (!enabled) return
        runCatching { Log.d(TAG, msg) }
        runCatching { XposedBridge.log("$TAG: $msg") }
    }

    fun i(msg: String) = d(msg)

    fun w(msg: String) {
        runCatching { Log.w(TAG, msg) }
        runCatching { XposedBridge.log("$TAG W: $msg") }
    }

    fun e(msg: String, t: Throwable? = null) {
        runCatching { Log.e(TAG, msg, t) }
        runCatching {
            // The stack trace is appended as text, since this log call takes a single string. It
            // is empty when t is null.
            val stack = t?.let { "\n" + Log.getStackTraceString(it) } ?: ""
            XposedBridge.log("$TAG E: $msg$stack")
        }
    }
}
