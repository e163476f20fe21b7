package com.yandex.mobile.ads.impl

import com.yandex.mobile.ads.impl.AdLoadingPhaseType.AD_LOADING
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeAdLoaderTest {
    private val phases = AdLoadingPhasesManager()
    private val reports = NativeAdResponseReportManager()
    private val keeper = StrongReferenceKeepingManager()
    private val creation = NativeAdCreationManager()

    private fun loader(adUnitId: String, adCount: Int, slider: Boolean = false, executor: Executor = Executor { it.run() }) =
        NativeAdLoader(
            RuntimeEnvironment.getApplication(), SdkEnvironmentModule(),
            AdRequestData(AdRequest(adUnitId, "referrer"), NativeAdRequestOptions(adCount, slider), "page", "block"),
            AdConfiguration(), NativeAdLoadListener(), phases, executor, CoroutineScope(Dispatchers.Unconfined),
            AdResponseControllerFactoryCreator(), reports, keeper, creation,
        )

    private fun received() = ShadowLog.getLogsForTag("NativeAdLoadListener").map { it.msg }

    @Test
    fun requestAdLoadsOneAdSeveralAdsOrASlider() {
        val loader = loader("R-1", 1).apply { requestAd() }
        assertEquals(listOf(1, "R-1", "page", "referrer", "block"), loader.getReporter().reported)
        assertEquals(listOf(AD_LOADING), phases.trackedPhases)
        assertEquals(setOf(loader), keeper.references[ReferenceAction.LOAD])
        loader("R-2", 2).requestAd()
        loader("R-3", 2, slider = true).requestAd()
        assertEquals(3, reports.reportedResponses.size)
        assertEquals(
            listOf(
                "onNativeAdLoaded NativeAd(adId=R-1-1)",
                "onNativeAdsLoaded [NativeAd(adId=R-2-1), NativeAd(adId=R-2-2)]",
                "onSliderAdLoaded SliderAd(nativeAds=[NativeAd(adId=R-3-1), NativeAd(adId=R-3-2)])",
            ),
            received(),
        )
    }

    @Test
    fun aBlankAdUnitFailsTheCreationAndTracksThePhaseAgain() {
        loader(" ", 1).requestAd()
        assertEquals(listOf(AD_LOADING, AD_LOADING), phases.trackedPhases)
        assertEquals(listOf("onAdLoadFailed ${AdRequestErrors.noAds()}"), received())
    }

    @Test
    fun invalidOptionsFailAtOnceAndNothingElseHappens() {
        val loader = loader("R-1", 0).apply { requestAd() }
        assertEquals(listOf("onAdLoadFailed ${AdRequestErrors.invalidOptions()}"), received())
        assertTrue(phases.trackedPhases.isEmpty() && keeper.references.isEmpty() && loader.getReporter().reported.isEmpty())
    }

    @Test
    fun afterCancelALateResponseIsReportedAndGoesNoFurther() {
        val pending = mutableListOf<Runnable>()
        val loader = loader("R-1", 1, executor = Executor { pending.add(it) }).apply { requestAd() }
        loader.cancelLoading()
        pending.forEach { it.run() }
        loader.proceedWithFactories(AdResponse(NativeAdResponse(listOf("R-1-1"), false)), AdFactoriesProvider())
        assertTrue(loader.isCancelled() && creation.cancelled)
        assertEquals(emptySet<Any>(), keeper.references[ReferenceAction.LOAD])
        assertEquals(1, reports.reportedResponses.size)
        assertEquals(listOf("cancel null"), received())
    }

    @Test
    fun passThroughCallsReachTheListener() {
        val loader = loader("R-1", 1)
        val ad = NativeAd("R-1-1")
        val loaded = LoadedAdListenerItem()
        val event = AdListenerItem()
        loader.notifyLoaded(ad)
        loader.notifyLoadedListener(loaded)
        loader.notifyAdListener(event)
        loader.onLoadFailed(AdRequestErrors.noAds())
        assertEquals(listOf("onAdLoaded $ad", "onLoaded $loaded", "onAdEvent $event", "onAdLoadFailed ${AdRequestErrors.noAds()}"), received())
        assertEquals(AdRequestErrors.createError(), loader.createError())
    }
}
