/*
 * Stand-in for the Xposed framework, the host program that loads this module; it is not rebuilt.
 * hookMethod registers callbacks on a method or constructor. invokeHooked is the host's own side:
 * it calls a member as the patched app would, running the before-hooks in order, then the
 * original unless a hook set the result, then the after-hooks with the result.
 */
package de.robv.android.xposed

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Member
import java.lang.reflect.Method

object XposedBridge {
    private val hooks = HashMap<Member, MutableList<XC_MethodHook>>()

    @JvmStatic
    fun log(text: String) = println(text)

    @JvmStatic
    fun hookMethod(hookMethod: Member, callback: XC_MethodHook) {
        synchronized(hooks) { hooks.getOrPut(hookMethod) { ArrayList() }.add(callback) }
    }

    /** Returns the member's result, or the new instance for a constructor. */
    @JvmStatic
    fun invokeHooked(member: Member, thisObject: Any?, vararg args: Any?): Any? {
        val callbacks = synchronized(hooks) { hooks[member]?.toList() }.orEmpty()
        val param = XC_MethodHook.MethodHookParam()
        param.method = member
        param.thisObject = thisObject
        param.args = arrayOf(*args)
        callbacks.forEach { it.beforeHookedMethod(param) }
        if (!param.returnEarly) {
            try {
                when (member) {
                    is Constructor<*> -> param.thisObject = member.apply { isAccessible = true }.newInstance(*param.args)
                    is Method -> param.result = member.apply { isAccessible = true }.invoke(thisObject, *param.args)
                }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        callbacks.forEach { it.afterHookedMethod(param) }
        return if (member is Constructor<*>) param.thisObject else param.result
    }
}
