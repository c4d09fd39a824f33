/*
 * Replacement for the EzXHelper library (not served), written from this module's calls only:
 * loads the hooked app's classes through the class loader of the kept LoadPackageParam.
 */
package com.github.zaldabex.ezxhelper.utils

import com.github.zaldabex.ezxhelper.init.EzXHelperInit

fun loadClass(name: String): Class<*> = Class.forName(name, false, EzXHelperInit.lpparam.classLoader)

fun loadClassOrNull(name: String): Class<*>? = try {
    loadClass(name)
} catch (e: ClassNotFoundException) {
    null
}
