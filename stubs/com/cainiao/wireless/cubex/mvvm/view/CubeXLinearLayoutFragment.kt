/*
 * Stand-in for the target app's class of this name (the app is a host program, not rebuilt).
 * Keeps the sections that setEmpty is given.
 */
package com.cainiao.wireless.cubex.mvvm.view

class CubeXLinearLayoutFragment {
    var sections: List<Any>? = null
        private set

    fun setEmpty(empty: Boolean, sections: MutableList<Any>) {
        if (!empty) this.sections = sections
    }
}
