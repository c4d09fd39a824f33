/*
 * Cuts the sections list passed to CubeXLinearLayoutFragment's two-argument setEmpty down to its
 * first entry, unless the sections setting is keep. The before-hook edits the list in place, so
 * the original method receives the shortened list.
 */
package io.github.ralnevan.fuckcainiao.features

import com.github.zaldabex.ezxhelper.utils.findMethod
import com.github.zaldabex.ezxhelper.utils.hookBefore
import com.github.zaldabex.ezxhelper.utils.loadClassOrNull
import io.github.ralnevan.fuckcainiao.core.Cfg
import io.github.ralnevan.fuckcainiao.core.Hooks

object SectionsFeature {

    private const val CLS_CUBEX_FRAGMENT = "com.cainiao.wireless.cubex.mvvm.view.CubeXLinearLayoutFragment"

    /**
     * 让 CubeXLinearLayoutFragment.setEmpty 的第二个参数 sections 只保留第 1 个元素。
     * - "first"：只留第 1 条（默认）
     * - "keep"：不处理，全部小区块都显示
     */
    fun install() {
        Hooks.feature("cubex.sections") {
            // Lowercasing makes Keep match too; any value other than keep, not only first, turns
            // trimming on.
            val mode = Cfg.str("sections", "first").lowercase()
            if (mode == "keep") {
                Hooks.mark("sections=keep 不处理")
                return@feature
            }
            val cls = loadClassOrNull(CLS_CUBEX_FRAGMENT) ?: run {
                Hooks.mark("CubeXLinearLayoutFragment 不存在，跳过")
                return@feature
            }
            // 只 hook 两个参数的 setEmpty
            findMethod(cls) {
                name == "setEmpty" && parameterTypes.size == 2
            }.hookBefore { param ->
                @Suppress("UNCHECKED_CAST")
                val list = param.args[1] as? MutableList<Any?> ?: return@hookBefore
                // 原地删除到只剩第 1 个
                for (i in (list.size - 1) downTo 1) {
                    list.removeAt(i)
                }
            }
            Hooks.mark("CubeXLinearLayoutFragment.setEmpty 只保留第一条")
        }
    }
}
