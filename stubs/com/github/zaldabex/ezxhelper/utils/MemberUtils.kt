/*
 * Replacement for the EzXHelper library (not served), written from this module's calls only:
 * finds a class's declared methods by a condition, public ones by default and non-public ones
 * with isPublic = false, finds fields up the class chain, and reads fields or calls methods of an
 * object by name.
 */
package com.github.zaldabex.ezxhelper.utils

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

fun Class<*>.findAllMethods(isPublic: Boolean = true, condition: Method.() -> Boolean): List<Method> =
    declaredMethods.filter { Modifier.isPublic(it.modifiers) == isPublic && it.condition() }

@JvmName("findAllMethodsIn")
fun findAllMethods(clz: Class<*>, isPublic: Boolean = true, condition: Method.() -> Boolean): List<Method> =
    clz.findAllMethods(isPublic, condition)

fun Class<*>.findMethodOrNull(isPublic: Boolean = true, condition: Method.() -> Boolean): Method? =
    findAllMethods(isPublic, condition).firstOrNull()

fun Class<*>.findMethod(isPublic: Boolean = true, condition: Method.() -> Boolean): Method =
    findMethodOrNull(isPublic, condition) ?: throw NoSuchMethodException("no method of $name matches")

@JvmName("findMethodIn")
fun findMethod(clz: Class<*>, isPublic: Boolean = true, condition: Method.() -> Boolean): Method =
    clz.findMethod(isPublic, condition)

fun findField(clz: Class<*>, condition: Field.() -> Boolean): Field {
    var c: Class<*>? = clz
    while (c != null) {
        c.declaredFields.firstOrNull { it.condition() }?.let { return it.apply { isAccessible = true } }
        c = c.superclass
    }
    throw NoSuchFieldException("no field of ${clz.name} matches")
}

fun Any.getObjectOrNull(fieldName: String): Any? = try {
    findField(javaClass) { name == fieldName }.get(this)
} catch (e: NoSuchFieldException) {
    null
}

/**
 * Calls the public method whose parameter types fit the arguments, preferring exact fits, so a
 * boxed Int picks an int parameter before an Object one. Returns null when no method fits.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.invokeMethodAutoAs(methodName: String, vararg args: Any?): T? {
    val method = javaClass.methods
        .filter { it.name == methodName && it.parameterTypes.size == args.size }
        .filter { m -> m.parameterTypes.withIndex().all { (i, type) -> fits(type, args[i]) } }
        .minByOrNull { m -> m.parameterTypes.withIndex().count { (i, type) -> !exact(type, args[i]) } }
        ?: return null
    return try {
        method.invoke(this, *args) as T?
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

private fun exact(type: Class<*>, arg: Any?): Boolean = arg != null && type.kotlin.javaObjectType == arg.javaClass

private fun fits(type: Class<*>, arg: Any?): Boolean =
    if (type.isPrimitive) exact(type, arg) else arg == null || type.isInstance(arg)
