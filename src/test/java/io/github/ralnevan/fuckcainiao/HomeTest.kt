/*
 * Tests the home page hooks: bottom tabs hidden by key, the navigation bar colour, the recommend
 * feed, header rows, package cards, guide ads, the floating banner and the section list. Each test
 * calls start with a conf text or none, so the template defaults apply. It then drives the hooked
 * member through call and reads back what the class kept. The Tab classes model three ways a tab
 * may carry its key: a getKey() method, a key field beside a getKey() that answers null, or a
 * field alone.
 */
package io.github.ralnevan.fuckcainiao

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.cainiao.commonlibrary.navigation.NavigationView
import com.cainiao.wireless.cubex.mvvm.view.CubeXLinearLayoutFragment
import com.cainiao.wireless.homepage.v9.CNRecommendSection
import com.cainiao.wireless.homepage.v9.GuideAdsSection
import com.cainiao.wireless.homepage.v9.HomeHeaderSection
import com.cainiao.wireless.homepage.v9.HomePageRecycleAdapter
import com.cainiao.wireless.homepage.v9.PackageListSection
import com.cainiao.wireless.homepage.view.activity.HomePageActivity
import com.cainiao.wireless.homepage.view.widget.PackageTimeLineDecorateData
import com.cainiao.wireless.homepage.view.widget.PackageTimeLineDecorateView
import com.cainiao.wireless.homepage.view.widget.bottom.NewBottomFloatBanner
import com.cainiao.wireless.recommend.CNRecommendView
import com.cainiao.wireless.widget.view.scroll.CNNestedScrollParent2Layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class HomeTest : ModuleTest() {
    /**
     * Answers its key only through getKey(), with no key field.
     */
    open class Tab(context: Context, private val k: String?) : View(context) {
        fun getKey() = k
    }

    /**
     * Its inherited getKey() answers null, so a personal_ tab can be named only by its key field.
     */
    class FieldTab(context: Context, @JvmField val key: String) : Tab(context, null)

    /**
     * Has a public key field and no getKey() method at all.
     */
    class BareFieldTab(context: Context, @JvmField val key: String) : View(context)

    /**
     * Only bizzType is read; PKG_ACTION_CARD marks the cards expected to be dropped.
     */
    class Card(val bizzType: String?)

    /**
     * Keys starting with personal get a FieldTab, mine a BareFieldTab and all others a Tab; the
     * visibilities come back in input order after renderNavigationTabs has run through the bridge.
     */
    private fun tabs(vararg keys: String): List<Int> {
        val nav = NavigationView(app)
        val views = keys.map {
            when {
                it.startsWith("personal") -> FieldTab(app, it)
                it == "mine" -> BareFieldTab(app, it)
                else -> Tab(app, it)
            }
        }
        call(NavigationView::class.java, "renderNavigationTabs", nav, views)
        return views.map { it.visibility }
    }

    @Test
    fun tabsAreFilteredByKey() {
        start()
        // Under the template's navTabs=home,mine, homepage and personal_center stay while im_chat
        // is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), tabs("homepage", "im_chat", "personal_center"))
        // "mine" matched no key, so the last tab stays.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), tabs("home", "cainiao_score", "other"))
        // A key field with no getKey() still names the tab.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), tabs("mine", "homepage", "im_chat"))
    }

    @Test
    fun tabsKeepHidesNone() {
        start("navTabs=keep\n")
        // keep turns the filter off, so even a tab named by no listed key stays VISIBLE.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), tabs("homepage", "im"))
    }

    @Test
    fun homePageGetsTheNavigationBarColour() {
        start()
        val activity = Robolectric.buildActivity(HomePageActivity::class.java).get()
        call(HomePageActivity::class.java, "onCreate", activity, null)
        // toInt() turns the Long literal into the Int that navigationBarColor returns, so the two
        // compare equal.
        assertEquals(0xFF1A1A1A.toInt(), activity.window.navigationBarColor)
    }

    @Test
    fun feedsOffDetachesTheRecommendFeed() {
        // With feeds at the template's value off, the feed setters are expected to drop what they
        // are given.
        start()
        val section = CNRecommendSection()
        call(CNRecommendSection::class.java, "setMCNRecommendView", section, View(app))
        assertNull(section.mCNRecommendView)
        val adapter = HomePageRecycleAdapter()
        call(HomePageRecycleAdapter::class.java, "setFooterView", adapter, View(app))
        assertNull(adapter.footerView)

        val layout = CNNestedScrollParent2Layout()
        call(CNNestedScrollParent2Layout::class.java, "setNestedItemView", layout, View(app))
        assertNull(layout.nestedItemView)
        // A view not yet in a window is dropped, while one set as an activity's content view is
        // kept, so only a detached nested view is refused.
        val attached = View(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(attached)
        call(CNNestedScrollParent2Layout::class.java, "setNestedItemView", layout, attached)
        assertSame(attached, layout.nestedItemView)

        val view = CNRecommendView(app)
        // initView runs first as in the app; afterwards the flag setters are expected to leave
        // both flags false and the view GONE.
        call(CNRecommendView::class.java, "initView", view)
        call(CNRecommendView::class.java, "setInnerRecycleViewNestedScrollingEnabled", view, true)
        call(CNRecommendView::class.java, "setNeedHandleActionMoveEvent", view, true)
        assertEquals(View.GONE, view.visibility)
        assertFalse(view.innerRecycleViewNestedScrollingEnabled || view.needHandleActionMoveEvent)
    }

    @Test
    fun feedsHideOnlyHidesTheRecommendView() {
        // hide only sets the view GONE and lets the section keep the view it was given.
        start("feeds=hide\n")
        val section = CNRecommendSection()
        val given = View(app)
        call(CNRecommendSection::class.java, "setMCNRecommendView", section, given)
        assertSame(given, section.mCNRecommendView)
        val view = CNRecommendView(app)
        call(CNRecommendView::class.java, "initView", view)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun feedsKeepChangesNothing() {
        // keep leaves both the visibility and the scrolling flag as they were set.
        start("feeds=keep\n")
        val view = CNRecommendView(app)
        call(CNRecommendView::class.java, "initView", view)
        call(CNRecommendView::class.java, "setNeedHandleActionMoveEvent", view, true)
        assertEquals(View.VISIBLE, view.visibility)
        assertTrue(view.needHandleActionMoveEvent)
    }

    /**
     * The hook is expected to edit the parsed JSONArray in place, so rows is read back after the
     * call.
     */
    private fun header(conf: String?, json: String): JSONArray {
        start(conf)
        val rows = JSON.parseArray(json)
        call(HomeHeaderSection::class.java, "processHeaderData", HomeHeaderSection(), rows, false)
        return rows
    }

    @Test
    fun headerFirstKeepsTheFirstRowWithoutExchangeOldThings() {
        // By default only the first of three rows survives, and from its items the one keyed
        // exchange_old_things is removed, leaving x and y.
        val rows = """[{"type":"a","bizData":{"items":[{"key":"x"},{"key":"exchange_old_things"},{"key":"y"}]}},{"type":"b"},{"type":"c"}]"""
        assertEquals(JSON.parseArray("""[{"type":"a","bizData":{"items":[{"key":"x"},{"key":"y"}]}}]"""), header(null, rows))
    }

    @Test
    fun headerCleanDropsAdRowsAndKeepLeavesThem() {
        val rows = """[{"type":"promotion_x"},{"type":"user_award"},{"type":"normal"},{"type":"vip3_member"},{"type":"Promotion_Top"},{"type":"User_Award"},{}]"""
        // Promotion_Top is dropped but User_Award kept, so the promotion_ prefix is matched in any
        // case and user_award only in lower case; a row with no type stays.
        assertEquals(JSON.parseArray("""[{"type":"normal"},{"type":"User_Award"},{}]"""), header("header=clean\n", rows))
        // keep returns the rows exactly as given.
        assertEquals(JSON.parseArray(rows), header("header=keep\n", rows))
    }

    @Test
    fun packageListDropsActionCardsAndAds() {
        start()
        // Only the PKG_ACTION_CARD card goes; a card whose bizzType is null survives.
        val list = mutableListOf<Any>(Card("PKG_ACTION_CARD"), Card("PKG"), Card(null))
        val section = PackageListSection()
        call(PackageListSection::class.java, "bindPackageListData", section, list)
        assertEquals(listOf("PKG", null), section.packageList!!.map { (it as Card).bizzType })

        val decorate = PackageTimeLineDecorateView()
        call(PackageTimeLineDecorateView::class.java, "setData", decorate, PackageTimeLineDecorateData(listOf("tag")))
        // The tag icon list is expected to be emptied rather than set to null.
        assertEquals(emptyList<String>(), decorate.shownData!!.tagIconList)

        // getBizDataCount is expected to answer 0 although the section holds two items.
        assertEquals(0, call(GuideAdsSection::class.java, "getBizDataCount", GuideAdsSection(listOf(1, 2))))

        val banner = NewBottomFloatBanner()
        call(NewBottomFloatBanner::class.java, "init", banner)
        // By default init does not run, so shown stays false.
        assertFalse(banner.shown)
    }

    @Test
    fun floatBannerKeepRunsInit() {
        start("floatBanner=keep\n")
        val banner = NewBottomFloatBanner()
        call(NewBottomFloatBanner::class.java, "init", banner)
        assertTrue(banner.shown)
    }

    private fun sections(conf: String?): List<Any>? {
        start(conf)
        val fragment = CubeXLinearLayoutFragment()
        // setEmpty(false, [1, 2, 3]) passes the list on, and by default only its first element is
        // kept.
        call(CubeXLinearLayoutFragment::class.java, "setEmpty", fragment, false, mutableListOf<Any>(1, 2, 3))
        return fragment.sections
    }

    @Test
    fun sectionsKeepOnlyTheFirstUnlessKeep() {
        assertEquals(listOf(1), sections(null))
        assertEquals(listOf(1, 2, 3), sections("sections=keep\n"))
    }
}
