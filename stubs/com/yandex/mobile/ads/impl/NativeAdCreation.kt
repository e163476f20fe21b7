// Stand-in for the ads SDK (an ad service, not rebuilt): response controllers, ad creation and the load listener.
package com.yandex.mobile.ads.impl

import android.content.Context
import android.util.Log

interface SdkAd

data class NativeAd(val adId: String) : SdkAd

data class SliderAd(val nativeAds: List<NativeAd>) : SdkAd

class LoadedAdListenerItem

class AdListenerItem

class AdFactoriesProvider {
    fun createNativeAd(adId: String) = NativeAd(adId)
}

class AdResponseControllerFactoryCreator {
    fun create(adResponse: AdResponse<NativeAdResponse>) = AdResponseController()
}

class AdResponseController {
    private lateinit var loader: NativeAdLoader

    fun attachTo(loader: NativeAdLoader) = apply { this.loader = loader }

    fun handleResponse(context: Context, adResponse: AdResponse<NativeAdResponse>) {
        loader.proceedWithFactories(adResponse, AdFactoriesProvider())
    }
}

interface NativeAdCreationCallbacks {
    fun onNativeAdCreated(nativeAd: NativeAd)

    fun onNativeAdsCreated(nativeAds: ArrayList<NativeAd>)

    fun onSliderAdCreated(sliderAd: SliderAd)

    fun onCreationFailed(error: AdRequestError)
}

class NativeAdCreationManager {
    var cancelled = false
        private set

    fun createAds(
        adResponse: AdResponse<NativeAdResponse>,
        nativeAdResponse: NativeAdResponse,
        factoriesProvider: AdFactoriesProvider,
        callbacks: NativeAdCreationCallbacks,
    ) {
        val nativeAds = nativeAdResponse.adIds.mapTo(ArrayList()) { factoriesProvider.createNativeAd(it) }
        when {
            nativeAds.isEmpty() -> callbacks.onCreationFailed(AdRequestErrors.noAds())
            nativeAdResponse.slider -> callbacks.onSliderAdCreated(SliderAd(nativeAds))
            nativeAds.size == 1 -> callbacks.onNativeAdCreated(nativeAds[0])
            else -> callbacks.onNativeAdsCreated(nativeAds)
        }
    }

    fun cancel() {
        cancelled = true
    }
}

/** Logs each call that it receives, under its own name. */
class NativeAdLoadListener {
    private var reportManager: NativeAdResponseReportManager? = null

    fun setReportManager(reportManager: NativeAdResponseReportManager) {
        this.reportManager = reportManager
    }

    fun onAdLoaded(sdkAd: SdkAd?) = log("onAdLoaded", sdkAd)

    fun onLoaded(item: LoadedAdListenerItem) = log("onLoaded", item)

    fun onAdLoadFailed(error: AdRequestError) = log("onAdLoadFailed", error)

    fun onAdEvent(item: AdListenerItem) = log("onAdEvent", item)

    fun cancel() = log("cancel", null)

    fun onNativeAdLoaded(nativeAd: NativeAd) = log("onNativeAdLoaded", nativeAd)

    fun onNativeAdsLoaded(nativeAds: List<NativeAd>) = log("onNativeAdsLoaded", nativeAds)

    fun onSliderAdLoaded(sliderAd: SliderAd) = log("onSliderAdLoaded", sliderAd)

    private fun log(call: String, value: Any?) {
        Log.i("NativeAdLoadListener", "$call $value")
    }
}
