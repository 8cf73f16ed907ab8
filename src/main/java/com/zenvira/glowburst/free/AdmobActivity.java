/*
 * Shows AdMob banner and interstitial ads on top of CoreActivity. onCreate initializes the SDK
 * from the "admobId" param. The underscore methods each post their view work to the UI thread
 * through mContext.runOnUiThread. The banner view, its container and the interstitial are static,
 * so every instance shares them. The per-instance interstitialLoaded flag is kept in step by
 * listener callbacks. For interstitials, _initAdInterstitial must run first; until then
 * _loadAdInterstitial, _showAdInterstitial and _haveAdInterstitial all report "not configured".
 * The lifecycle overrides pause, resume and destroy the banner so it follows the activity.
 */
package com.zenvira.glowburst.free;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

public class AdmobActivity extends CoreActivity {

    private static final String TAG = AdmobActivity.class.getSimpleName();
    /**
     * Static, so a later instance still sees a banner made by an earlier one. _showAdBanner reuses
     * the banner while this is non-null, and onDestroy and _hideAdBanner set it back to null.
     */
    private static AdView mAdView = null;
    /**
     * Made at most once per non-null period: the first banner adds it over the whole window, and
     * later banners are put inside it.
     */
    private static RelativeLayout mAdContainer = null;
    /**
     * Replaced on each _initAdInterstitial call. It is set to null when creating or reloading
     * throws, and in onDestroy.
     */
    private static InterstitialAd mInterstitial = null;
    /**
     * Set true by onAdLoaded, or when _loadAdInterstitial finds an ad already loaded. Cleared on
     * load failure, on open, on close and on any exception. _showAdInterstitial checks it before
     * posting, and _haveAdInterstitial returns it.
     */
    boolean interstitialLoaded = false;

    /**
     * Every banner and interstitial load asks for a new request here. Being protected, a subclass
     * can override it to change what all loads send.
     */
    protected AdRequest getAdMobRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the presence of the param is checked. Without it the SDK is not initialized here
        // and only an error is logged.
        if (mParams.get("admobId") != null) {
            // Initialize Ad SDK
            String appId = mParams.get("admobId");
            Log.i(TAG, "Congiguring AdMob ID: " + appId);
            MobileAds.initialize(this, appId);
        } else {
            Log.e(TAG, "Failed to find AdMob app id!");
        }
    }

    public void onPause() {
        // The banner is paused before the base class pauses.
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "Java::onResume");
        super.onResume();
        // The banner resumes only after the base class has resumed.
        if (mAdView != null) mAdView.resume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Java::onDestroy");
        // The banner is destroyed and set to null so the next _showAdBanner builds a new one
        // instead of reusing a dead view.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        if (mInterstitial != null) {
            mInterstitial = null;
        }
        mAdContainer = null;
        super.onDestroy();
    }

    protected float _getAdHeight() {
        // Returns the banner's height in pixels, or 0 with no banner. A view that has not been
        // laid out yet also reports 0.
        return mAdView != null ? mAdView.getHeight() : 0.0f;
    }

    protected void _showAdBanner(final String adId) {
        Log.d(TAG, "Java::showBannerAd " + adId);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When a banner already exists it is made visible and resumed, with no new
                    // load. This also undoes an INVISIBLE state left by a failed load.
                    if (mAdView != null) {
                        Log.d(TAG, "AdMob banner ad - make sure visible and running");
                        mAdView.setVisibility(View.VISIBLE);
                        mAdView.resume();
                        return;
                    }

                    Log.d(TAG, "AdMob adding new ad banner: " + adId);

                    // Only whether "adsTop" is present matters; its value is never read. Without
                    // it the banner sits at the bottom, centred.
                    boolean onTop = false;
                    if (mParams.get("adsTop") != null) {
                        onTop = true;
                    }

                    mAdView = new AdView(mContext);
                    mAdView.setAdSize(AdSize.SMART_BANNER);
                    mAdView.setAdUnitId(adId);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(onTop ?
                                    RelativeLayout.ALIGN_PARENT_TOP :
                                    RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    mAdView.setLayoutParams(params);
                    mAdView.setVisibility(View.VISIBLE);

                    // The full-window RelativeLayout goes over the existing content through
                    // addContentView. It is then reused for every later banner until onDestroy
                    // sets it to null.
                    if (mAdContainer == null) {
                        mAdContainer = new RelativeLayout(mContext);
                        mContext.addContentView(mAdContainer, new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                    }
                    mAdContainer.addView(mAdView);

                    // The listener is attached before loadAd so the loaded and failed callbacks
                    // reach it. Loads, failures and opens are also sent as "ad_banner" analytics
                    // events.
                    mAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.i(TAG, "AdMob banner ad loaded");
                            mAdView.setVisibility(View.VISIBLE);
                            CoreActivity.sendGAEvent("ad_banner", "impression", "");
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e(TAG, "AdMob banner ad failed to load. Hiding banner. err: " + errorCode);
                            // INVISIBLE keeps the banner's place in the layout. So _getAdHeight
                            // can still report a nonzero height after a failed load.
                            mAdView.setVisibility(View.INVISIBLE);            
                            CoreActivity.sendGAEvent("ad_banner", "failure", "");
                        }
                        @Override
                        public void onAdOpened() {
                            Log.i(TAG, "AdMob banner ad opened");
                            CoreActivity.sendGAEvent("ad_banner", "click", "");
                        }
                        @Override
                        public void onAdLeftApplication() {
                            Log.i(TAG, "AdMob banner ad left application");
                        }
                        @Override
                        public void onAdClosed() {
                            Log.i(TAG, "AdMob banner ad closed");
                        }
                    });

                    mAdView.loadAd(getAdMobRequest());

                } catch (final Exception e) {
                    // Any failure while building or loading is only logged. A banner assigned
                    // before the throw stays in mAdView.
                    Log.e(TAG, "Java::Exception showing ad banner " + e.getMessage());
                }
            }
        });
    }

    protected void _hideAdBanner() {
        // Removes and destroys the banner rather than hiding it, so the next _showAdBanner creates
        // a new one.
        // The early null check skips posting when there is no banner. The inner check covers a
        // banner that was cleared before the Runnable runs.
        Log.d(TAG, "Java::hideBanner");
        if (mAdView == null)
            return;

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mAdView != null) { 
                        if (mAdContainer != null) mAdContainer.removeView(mAdView);
                        mAdView.destroy();
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "Java::Exception making ad banner invisible " + e.getMessage());
                }
                // This runs even if removeView or destroy threw, so the next _showAdBanner always
                // builds a fresh banner.
                mAdView = null;
            }
        });
    }

    /**
    * ###########################################################
    * #                                                         #
    * #                  INTERSTITIAL ADS                       #
    * #                                                         #
    * ###########################################################
    */

    protected void _initAdInterstitial(final String adId) {
        // Each call makes a new InterstitialAd, replacing any earlier one, and starts loading at
        // once. interstitialLoaded becomes true only when onAdLoaded fires later.
        Log.d(TAG, "Java::initAdInterstitial " + adId);
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mInterstitial = new InterstitialAd(mContext);
                    mInterstitial.setAdUnitId(adId);
                    mInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            Log.i(TAG, "AdMob interstitial ad loaded");
                            interstitialLoaded = true;
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e(TAG, "AdMob interstitial ad failed to load. err: " + errorCode);
                            interstitialLoaded = false;
                            CoreActivity.sendGAEvent("ad_interstitial", "failure", "");
                        }
                        @Override
                        public void onAdOpened() {
                            Log.i(TAG, "AdMob interstitial ad opened");
                            CoreActivity.sendGAEvent("ad_interstitial", "impression", "");
                            // An opened ad is used up, so the flag drops right away. The next
                            // _showAdInterstitial then returns false and triggers a reload.
                            interstitialLoaded = false;
                        }
                        @Override
                        public void onAdLeftApplication() {
                            Log.i(TAG, "AdMob interstitial ad left application");
                        }
                        @Override
                        public void onAdClosed() {
                            Log.i(TAG, "AdMob interstitial ad closed");
                            interstitialLoaded = false;
                        }
                    });
                    mInterstitial.loadAd(getAdMobRequest());
                } catch (final Exception e) {
                    Log.e(TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
                    // Setting it to null makes the other interstitial methods treat the ad as not
                    // configured until _initAdInterstitial runs again.
                    mInterstitial = null;
                    interstitialLoaded = false;
                }
            }
        });
    }

    protected void _loadAdInterstitial() {
        // The null check runs on the calling thread. The UI-thread Runnable below then reads
        // mInterstitial again when it runs.
        if (mInterstitial == null) {
            Log.e(TAG, "Java::loadAdInterstitial - not configured");
            return;
        }
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If an ad is already loaded, only the flag is synced and no new request is
                    // made. Otherwise the flag is left alone until onAdLoaded or onAdFailedToLoad
                    // sets it.
                    if (mInterstitial.isLoaded()) {
                        Log.d(TAG, "Java::loadAdInterstitial - already loaded");
                        interstitialLoaded = true;
                    } else {
                        Log.d(TAG, "Java::loadAdInterstitial - loading ad");
                        mInterstitial.loadAd(getAdMobRequest());
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
                    mInterstitial = null;
                    interstitialLoaded = false;
                }
            }
        });
    }

    /**
     * Returns true when a show was posted, not when an ad was actually shown. For example, if
     * interstitialLoaded is true but isLoaded() is false on the UI thread, the Runnable clears the
     * flag and reloads, yet the caller has already been told true.
     */
    protected boolean _showAdInterstitial() {
        if (mInterstitial == null) {
            Log.d(TAG, "Java::showAdInterstitial - not configured");
            return false;
        }

        if (!interstitialLoaded) {
            Log.d(TAG, "Java::showAdInterstitial - Ad not ready so reloading");
            // With the flag unset, this asks loadAdInterstitial() for a reload and reports false,
            // so the caller can try again later.
            loadAdInterstitial();
            return false;
        }

        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mInterstitial.isLoaded()) {
                        Log.d(TAG, "Java::showAdInterstitial - Showing Ad");
                        mInterstitial.show();
                    } else {
                        Log.d(TAG, "Java::showAdInterstitial - Ad not ready so reloading");
                        interstitialLoaded = false;
                        loadAdInterstitial();
                    }
                } catch (final Exception e) {
                    Log.e(TAG, "Java::Exception showing Ad Interstitial: " + e.getMessage());
                    interstitialLoaded = false;
                }
            }
        });
        return true;
    }

    protected boolean _haveAdInterstitial() {
        if (mInterstitial == null) {
            Log.d(TAG, "Java::haveAdInterstitial - not configured");
            return false;
        }
        // Only reports the last known flag and does not query the SDK. The answer can be stale
        // until the next callback.
        return interstitialLoaded;
    }

}
