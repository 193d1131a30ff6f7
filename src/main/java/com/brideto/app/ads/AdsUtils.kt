package com.brideto.app.ads

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdkUtils
import com.brideto.app.Configs
import com.brideto.app.core.VionUtils
import com.brideto.app.tabVideo.Prefs

/**
 * Loads AppLovin MAX banners and interstitials (the SDK is initialised by BrowserApp). Once the
 * activation flag (Prefs.getActivationYearly) is set, nothing is shown. An ad that fails to load
 * (e.g. a placeholder ad unit id) leaves the screen as it is.
 */
class AdsUtils {
    companion object {

        /**
         * Puts a banner into container, replacing what it held; with the app activated the
         * container is emptied instead.
         */
        fun loadAppLovinBanner(context: Context, container: ViewGroup?, adUnitId: String = Configs.APP_LOVIN_BANNER) {
            if (container == null) return
            container.removeAllViews()
            if (Prefs.getActivationYearly(context)) return
            try {
                val adView = MaxAdView(adUnitId, context)
                adView.setListener(object : MaxAdViewAdListener {
                    override fun onAdLoaded(ad: MaxAd) {}
                    override fun onAdDisplayed(ad: MaxAd) {}
                    override fun onAdHidden(ad: MaxAd) {}
                    override fun onAdClicked(ad: MaxAd) {}
                    override fun onAdExpanded(ad: MaxAd) {}
                    override fun onAdCollapsed(ad: MaxAd) {}
                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        VionUtils.log("banner $adUnitId failed: ${error.message}")
                    }
                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                })
                container.addView(
                    adView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        AppLovinSdkUtils.dpToPx(context, 50)
                    )
                )
                adView.loadAd()
            } catch (th: Throwable) {
                VionUtils.log("banner not loaded: ${th.message}")
            }
        }

        /**
         * Loads an interstitial and shows it as soon as it is ready; nothing once activated.
         */
        fun loadInterstitialAndShow(activity: Activity, adUnitId: String) {
            if (Prefs.getActivationYearly(activity)) return
            try {
                val interstitialAd = MaxInterstitialAd(adUnitId, activity)
                interstitialAd.setListener(object : MaxAdListener {
                    override fun onAdLoaded(ad: MaxAd) {
                        interstitialAd.showAd(activity)
                    }
                    override fun onAdDisplayed(ad: MaxAd) {}
                    override fun onAdHidden(ad: MaxAd) {}
                    override fun onAdClicked(ad: MaxAd) {}
                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        VionUtils.log("interstitial $adUnitId failed: ${error.message}")
                    }
                    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                })
                interstitialAd.loadAd()
            } catch (th: Throwable) {
                VionUtils.log("interstitial not loaded: ${th.message}")
            }
        }
    }
}
