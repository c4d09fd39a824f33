/*
 * Tests the Mine page hooks: the DX adapter's page data, the dump of that data to mine_page.json,
 * and scripts run in WebView pages after set delays. setData parses a JSON array and runs
 * DXRecyclerViewAdapter.setData through the bridge, returning the array the hook may have edited
 * in place. evaluated advances the main looper and lists the scripts the WebView was asked to run.
 */
package io.github.ralnevan.fuckcainiao

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.cainiao.wireless.cubex.mvvm.adapter.DXRecyclerViewAdapter
import com.uc.webview.export.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class MineTest : ModuleTest() {
    /**
     * Eight groups, one for each rule: an id the conf removes, entertainment, a bottom
     * placeholder, a titled group with no id, a promo banner, a header, the settings item and the
     * quit item.
     */
    private val page = """[
        {"group_id":"g1","group_title":"常用"},
        {"group_id":"entertainment"},
        {"group_type":"bottom_place_holder"},
        {"group_title":"热门活动"},
        {"group_id":"g5","group_type":"promo_banner"},
        {"group_id":"g6","group_type":"header"},
        {"group_id":"g7","materialContentMapper":{"title":"设置"},"template":{"name":"guoguo_new_my_settings_item"}},
        {"template":{"name":"guoguo_new_my_settings_quit"}}]"""

    private val dump get() = File(app.getExternalFilesDir(null), "mine_page.json")

    private fun setData(json: String): JSONArray {
        val data = JSON.parseArray(json)
        call(DXRecyclerViewAdapter::class.java, "setData", DXRecyclerViewAdapter(), data)
        return data
    }

    @Test
    fun minePageDropsGroupsInsertsAboutAndDumpsOnce() {
        start("mineRemoveGroups=G1\n")
        val data = setData(page)
        // Four of eight groups remain: g1 goes by the conf's G1 in any case, an about item copied
        // from g7 is put before the settings item, and the quit item keeps its null id.
        assertEquals(listOf("g6", "g7", "g7", null), data.map { (it as Map<*, *>)["group_id"] })
        val about = (data[1] as Map<*, *>)["materialContentMapper"] as Map<*, *>
        assertEquals("guoguo://go/about_fuck_cainiao", about["jumpUrl"])
        assertEquals("设置", data.getJSONObject(2).getJSONObject("materialContentMapper")["title"])
        // The dump holds the page as given, before any group was removed.
        assertTrue(dump.readText().contains("entertainment"))

        // Only one dump is made per start, so a second setData writes nothing even after the file
        // is deleted.
        dump.delete()
        setData(page)
        assertFalse(dump.exists())
    }

    @Test
    fun mineOffOrNoQuitItemLeavesThePageAndDumpOffWritesNoFile() {
        start("mineDump=off\n")
        val noQuit = """[{"group_id":"g1"},{"group_id":"g2"}]"""
        // A page without the quit item comes back unchanged, and mineDump=off leaves no file.
        assertEquals(JSON.parseArray(noQuit), setData(noQuit))
        assertFalse(dump.exists())

        start("mine=false\n")
        assertEquals(JSON.parseArray(page), setData(page))
    }

    private fun evaluated(webView: WebView, seconds: Long): List<String> {
        // Each call adds its seconds to the time already passed, and the returned list holds every
        // script evaluated so far, not only the new ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return webView.evaluated.map { it.first }
    }

    @Test
    fun mineH5GetsTheCleaningScriptAtEachDelay() {
        start("mineH5Titles=甲|乙\n")
        // create runs the WebView constructor through the bridge, so the constructor hook
        // schedules its scripts.
        val webView = create(WebView::class.java)
        // Nothing runs in the first 2 seconds, and five scripts have run by 32 seconds in all.
        assertEquals(0, evaluated(webView, 2).size)
        val scripts = evaluated(webView, 30)
        assertEquals(5, scripts.size)
        // The conf's |-separated titles become a JavaScript array, next to a fixed selector list.
        assertTrue(scripts[0].contains("""var TITLES = ["甲","乙"];""") && scripts[0].contains("""var SELECTORS = [".adm-swiper-horizontal"];"""))
    }

    @Test
    fun mineH5OffAddsNothing() {
        start("mineH5=false\n")
        assertEquals(0, evaluated(create(WebView::class.java), 30).size)
    }

    @Test
    fun webProbeLogsChangedResults() {
        start("webProbe=true\nmineH5=false\n")
        val webView = create(WebView::class.java)
        // With mineH5 off, the single script within 3 seconds is the probe, whose callback is then
        // fed results by hand.
        assertEquals(1, evaluated(webView, 3).size)
        val callback = webView.evaluated[0].second!!
        listOf("""{"url":"a"}""", """{"url":"a"}""", """{"skip":1}""", """{"url":"b"}""").forEach { callback.onReceiveValue(it) }
        // A repeated result and one without a url field give no log line; only a changed result is
        // logged.
        assertEquals(listOf("""webOutline: {"url":"a"}""", """webOutline: {"url":"b"}"""), logs().filter { it.startsWith("webOutline") })
        assertEquals(5, evaluated(webView, 30).size)
    }
}
