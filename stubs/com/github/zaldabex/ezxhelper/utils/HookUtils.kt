/*
 * Replacement for the EzXHelper library (not served), written from this module's calls only:
 * places hooks through XposedBridge.hookMethod.
 */
package com.github.zaldabex.ezxhelper.utils

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Method

typealias Hooker = (param: XC_MethodHook.MethodHookParam) -> Unit

fun Method.hookBefore(hooker: Hooker) = XposedBridge.hookMethod(this, object : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) = hooker(param)
})

fun Method.hookAfter(hooker: Hooker) = XposedBridge.hookMethod(this, afterHook(hooker))

fun Method.hookReturnConstant(obj: Any?) = hookBefore { it.result = obj }

fun List<Method>.hookBefore(hooker: Hooker) = forEach { it.hookBefore(hooker) }

fun List<Method>.hookReturnConstant(obj: Any?) = forEach { it.hookReturnConstant(obj) }

fun Class<*>.hookAllConstructorAfter(hooker: Hooker) =
    declaredConstructors.forEach { XposedBridge.hookMethod(it, afterHook(hooker)) }

private fun afterHook(hooker: Hooker) = object : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) = hooker(param)
}
