/*
 * Robolectric tests that drive the ad layer through CoreActivity's static calls, after
 * GlowBurstRun starts a GlowBurst activity with a define string. The results are checked from
 * outside the ad code. The banner is found by walking the activity's window views. The
 * interstitial is read by reflection from AdmobActivity's static mInterstitial field. Analytics
 * events and setup messages are detected by searching Robolectric's captured log for a tag and
 * text. Each test finishes its run before starting another, so every start gets a fresh activity.
 */
package com.zenvira.glowburst.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.GlowBurstRun;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdmobActivityTest {

    @Test
    public void initialisesTheSdkWithTheAdmobIdDefine() {
        // The app id comes from the define string, and the logged configuration message must echo
        // it unchanged.
        ActivityController<GlowBurst> run = GlowBurstRun.start("admobId=ca-app-pub-1~2");
        assertTrue(logged("AdmobActivity", "Congiguring AdMob ID: ca-app-pub-1~2"));
        GlowBurstRun.finish(run);

        // The log is cleared so the first run's messages cannot satisfy the checks on the second
        // run.
        ShadowLog.clear();
        run = GlowBurstRun.start("");
        assertTrue(logged("AdmobActivity", "Failed to find AdMob app id!"));
        // Even when no app id is found and a failure is logged, showing a banner still puts an
        // AdView in the window.
        CoreActivity.showAdBanner("unit-banner");
        assertNotNull(banner(run));
        GlowBurstRun.finish(run);
    }

    @Test
    public void showsOneBannerAtTheBottomAndReportsItsEvents() {
        ActivityController<GlowBurst> run = GlowBurstRun.start("admobId=ca-app-pub-1~2");
        // Analytics is started with a tracker id so the banner listener's events appear as
        // sendGAEvent log lines.
        CoreActivity.initApp("analytics,analyticsId=UA-ADS-1");
        CoreActivity.showAdBanner("unit-banner");

        AdView banner = banner(run);
        assertEquals("unit-banner", banner.getAdUnitId());
        assertTrue(banner.getAdSize().isFullWidth() && banner.getAdSize().isAutoHeight());
        RelativeLayout container = (RelativeLayout) banner.getParent();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        // getRules is indexed by the rule verb: TRUE means the rule is set and 0 means it is not,
        // so bottom alignment is set and top is not.
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals((float) banner.getHeight(), CoreActivity.getAdHeight(), 0.0f);

        // Error code 3 goes straight to the listener the activity installed; the banner is only
        // made invisible, not removed, and a failure event is logged.
        banner.getAdListener().onAdFailedToLoad(3);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertTrue(sent("ad_banner", "failure"));
        // A show while a banner exists reuses that same view, even with a different unit id, and
        // makes it visible again.
        CoreActivity.showAdBanner("another-unit");
        assertSame(banner, banner(run));
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.getAdListener().onAdLoaded();
        assertTrue(sent("ad_banner", "impression"));
        banner.getAdListener().onAdOpened();
        assertTrue(sent("ad_banner", "click"));

        // Hiding detaches the banner and reports a height of 0; the next show builds a new AdView
        // in the same container, which still holds exactly one child.
        CoreActivity.hideAdBanner();
        assertEquals(0.0f, CoreActivity.getAdHeight(), 0.0f);
        assertNull(banner.getParent());
        CoreActivity.showAdBanner("unit-banner");
        assertNotSame(banner, banner(run));
        assertEquals(1, container.getChildCount());
        GlowBurstRun.finish(run);
    }

    @Test
    public void adsTopPutsTheBannerAtTheTopAndANewActivityGetsItsOwn() {
        // The adsTop define flips the banner's rule from bottom to top alignment.
        ActivityController<GlowBurst> run = GlowBurstRun.start("adsTop");
        CoreActivity.showAdBanner("unit-banner");
        AdView first = banner(run);
        int[] rules = ((RelativeLayout.LayoutParams) first.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        GlowBurstRun.finish(run);

        run = GlowBurstRun.start("");
        // A new activity starts with an ad height of 0 and builds its own banner instead of
        // reusing the first activity's view.
        assertEquals(0.0f, CoreActivity.getAdHeight(), 0.0f);
        CoreActivity.showAdBanner("unit-banner");
        assertNotNull(banner(run));
        assertNotSame(first, banner(run));
        GlowBurstRun.finish(run);
    }

    @Test
    public void interstitialFollowsItsListener() throws Exception {
        ActivityController<GlowBurst> run = GlowBurstRun.start("");
        CoreActivity.initApp("analytics,analyticsId=UA-ADS-1");
        // Before initAdInterstitial both calls report false.
        assertFalse(CoreActivity.haveAdInterstitial());
        assertFalse(CoreActivity.showAdInterstitial());

        CoreActivity.initAdInterstitial("unit-interstitial");
        InterstitialAd interstitial = interstitial();
        assertEquals("unit-interstitial", interstitial.getAdUnitId());
        assertTrue(interstitial.isLoading());
        AdListener listener = interstitial.getAdListener();
        // A load that has only started does not count as an available ad; availability begins with
        // onAdLoaded.
        assertFalse(CoreActivity.haveAdInterstitial());
        assertFalse(CoreActivity.showAdInterstitial());

        listener.onAdLoaded();
        assertTrue(CoreActivity.haveAdInterstitial());
        assertTrue(CoreActivity.showAdInterstitial());
        // The SDK holds no ad here, so the posted show falls back to a reload.
        assertFalse(CoreActivity.haveAdInterstitial());

        // Each listener event is preceded by onAdLoaded, so each check shows that open, close or
        // load failure clears the availability that the load set.
        listener.onAdLoaded();
        listener.onAdOpened();
        assertFalse(CoreActivity.haveAdInterstitial());
        assertTrue(sent("ad_interstitial", "impression"));
        listener.onAdLoaded();
        listener.onAdClosed();
        assertFalse(CoreActivity.haveAdInterstitial());
        listener.onAdLoaded();
        listener.onAdFailedToLoad(2);
        assertFalse(CoreActivity.haveAdInterstitial());
        assertTrue(sent("ad_interstitial", "failure"));

        ShadowLog.clear();
        // Starting with the interstitial flag and then activating the app is enough to start a
        // load, as the logged message shows.
        CoreActivity.initApp("interstitial");
        CoreActivity.activateApp();
        assertTrue(logged("AdmobActivity", "Java::loadAdInterstitial - loading ad"));
        GlowBurstRun.finish(run);
        // Finishing the activity leaves the static interstitial field null.
        assertNull(interstitial());
    }

    /** The newest banner in the activity's window. */
    private static AdView banner(ActivityController<GlowBurst> run) {
        // The search starts at the decor view so a banner added anywhere in the window is found.
        return find(run.get().getWindow().getDecorView());
    }

    private static AdView find(View view) {
        if (view instanceof AdView) return (AdView) view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // Children are visited from last to first, so the most recently added AdView is returned
        // before older ones.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            AdView found = find(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static InterstitialAd interstitial() throws Exception {
        Field field = AdmobActivity.class.getDeclaredField("mInterstitial");
        field.setAccessible(true);
        return (InterstitialAd) field.get(null);
    }

    private static boolean sent(String category, String action) {
        // The trailing space ends the match at the action, so "click" does not also match a longer
        // action that starts with it.
        return logged("CoreActivity", "Java::sendGAEvent - category=" + category + " action=" + action + " ");
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A message counts if it contains the text anywhere, not only when it matches exactly.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
