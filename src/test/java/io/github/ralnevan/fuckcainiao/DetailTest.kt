/*
 * Tests the module's hooks on the parcel detail page, the splash screen and the about link, each
 * starting the module afresh through start with an optional conf text. The helpers ads and welcome
 * run the hooked members through call, so any installed hook takes effect. They then return what
 * the tests compare: the ad entities left on two banner views plus a view's visibility, or the
 * WelcomeActivity after onCreate.
 */
package io.github.ralnevan.fuckcainiao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.cainiao.wireless.homepage.view.activity.WelcomeActivity
import com.taobao.cainiao.logistic.response.model.LdAdsCommonEntity
import com.taobao.cainiao.logistic.ui.newview.LogisticDetailTemplateFragment
import com.taobao.cainiao.logistic.ui.view.component.LogisticDetailBannerView
import com.taobao.cainiao.logistic.ui.view.component.LogisticDetailTANX_BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DetailTest : ModuleTest() {
    /**
     * The fragment is built around stub, so whatever updateAdsInfo's hook does to the fragment's
     * view shows up in stub.visibility, the third element returned.
     */
    private fun ads(conf: String?): List<Any?> {
        start(conf)
        val banner = LogisticDetailBannerView()
        call(LogisticDetailBannerView::class.java, "bindAdsData", banner, LdAdsCommonEntity())
        val tanx = LogisticDetailTANX_BannerView()
        call(LogisticDetailTANX_BannerView::class.java, "bindAdsData", tanx, LdAdsCommonEntity())
        val stub = View(app)
        call(LogisticDetailTemplateFragment::class.java, "updateAdsInfo", LogisticDetailTemplateFragment(stub), LdAdsCommonEntity())
        return listOf(banner.adsEntity, tanx.adsEntity, stub.visibility)
    }

    @Test
    fun logisticsAdsAreNulledAndTheRedPacketHidden() {
        assertEquals(listOf(null, null, View.GONE), ads(null))
    }

    @Test
    fun adsFalseDoesNothing() {
        // With ads=false both entities stay bound and the view keeps VISIBLE, the state a new View
        // starts in.
        val result = ads("ads=false\n")
        assertNotNull(result[0])
        assertNotNull(result[1])
        assertEquals(View.VISIBLE, result[2])
    }

    private fun welcome(hot: Boolean): WelcomeActivity {
        // The hot flag goes in as the isHotLaunch extra; a hot launch is expected to make the
        // activity finish at once.
        val intent = Intent(app, WelcomeActivity::class.java).putExtra("isHotLaunch", hot)
        // get() without setup() leaves the lifecycle unstarted, so onCreate runs only once,
        // through the bridge where the hook sees it.
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, intent).get()
        call(WelcomeActivity::class.java, "onCreate", activity, null)
        return activity
    }

    @Test
    fun splashFinishesHotLaunchesAndSkipsTheAdRequest() {
        start()
        assertTrue(welcome(true).isFinishing)
        val cold = welcome(false)
        assertFalse(cold.isFinishing)
        // The hooked request answers false without running its body, which would have set
        // splashRequested.
        assertEquals(false, call(WelcomeActivity::class.java, "requestMamaAndRtbSplash", cold))
        assertFalse(cold.splashRequested)
    }

    @Test
    fun aboutLinkShowsTheDialogInsteadOfLaunching() {
        start("navTabs=home\n")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val startActivity = Activity::class.java.getMethod("startActivity", Intent::class.java)
        // Calling startActivity through invokeHooked lets the hook catch the about URL; the added
        // query is expected not to stop the match.
        de.robv.android.xposed.XposedBridge.invokeHooked(startActivity, activity, Intent(Intent.ACTION_VIEW, Uri.parse(AboutEntry.URL_ABOUT + "?from=mine")))
        assertNull(shadowOf(activity).nextStartedActivity)
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The dialog text is expected to hold the version "1.0.0 (1)", a ✔ mark before about.entry
        // and the conf value navTabs = home.
        assertTrue(message.contains("1.0.0 (1)") && message.contains("✔ about.entry") && message.contains("navTabs = home"))

        // Any other URL is passed on, so the activity records it as the started intent.
        val other = Intent(Intent.ACTION_VIEW, Uri.parse("guoguo://go/other"))
        de.robv.android.xposed.XposedBridge.invokeHooked(startActivity, activity, other)
        assertEquals(other, shadowOf(activity).nextStartedActivity)
    }
}
