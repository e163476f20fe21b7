/*
 * Runs one native ad load. requestAd checks the options, keeps this loader strongly referenced,
 * reports the request fields and starts the base class load, which calls createRequest and
 * handleAdResponse. Each response is reported and, unless the load is cancelled, handed to a
 * controller that is built for that response and attached to this loader. proceedWithFactories
 * passes the response to the creation manager, whose results come back on the inner listener and
 * are forwarded to loadListener. cancelLoading stops each of these stages.
 */
package com.yandex.mobile.ads.impl

import android.content.Context
import java.util.ArrayList
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

class NativeAdLoader(
    context: Context,
    sdkEnvironmentModule: SdkEnvironmentModule,
    private val requestData: AdRequestData,
    adConfiguration: AdConfiguration,
    private val loadListener: NativeAdLoadListener,
    adLoadingPhasesManager: AdLoadingPhasesManager,
    executor: Executor,
    coroutineScope: CoroutineScope,
    private val responseControllerFactoryCreator: AdResponseControllerFactoryCreator,
    private val responseReportManager: NativeAdResponseReportManager,
    private val referenceKeeper: StrongReferenceKeepingManager,
    private val creationManager: NativeAdCreationManager,
) : AdLoader<NativeAdResponse>(
    context,
    adLoadingPhasesManager,
    adConfiguration,
    executor,
    coroutineScope
) {

    /**
     * One listener instance is shared by every createAds call, and as an inner class it can call
     * this loader's finishLoading and failLoading.
     */
    private val creationListener = NativeAdCreationListener()
    private val adRequester = NativeAdRequester(context, this)

    init {
        // Gives the load listener the same report manager that handleAdResponse reports into,
        // before any load starts.
        loadListener.setReportManager(responseReportManager)
    }

    override fun createRequest(
        url: String,
        query: String
    ): AdRequestResult<NativeAdResponse> {
        // Combines requestData's options and ad request with the URL and query supplied by the
        // base class.
        return adRequester.request(
            requestData.options,
            getReporter(),
            requestData.adRequest,
            url,
            query
        )
    }

    fun notifyLoaded(sdkAd: SdkAd?) = loadListener.onAdLoaded(sdkAd)

    override fun handleAdResponse(adResponse: AdResponse<NativeAdResponse>) {
        // The base handling and the response report both run before the cancellation check, so a
        // cancelled load still has its response reported.
        super.handleAdResponse(adResponse)
        responseReportManager.reportResponse(adResponse)

        if (!isCancelled()) {
            responseControllerFactoryCreator.create(adResponse)
                .attachTo(this)
                .handleResponse(
                    ApplicationContextHolder.getApplicationContext()?.also {
                        Logger.log()
                    } ?: getDefaultContext(),
                    adResponse
                )
        }
    }

    fun proceedWithFactories(
        adResponse: AdResponse<NativeAdResponse>,
        adFactoriesProvider: AdFactoriesProvider
    ) {
        // A cancel that arrives between the response and the factory handoff skips ad creation.
        if (!isCancelled()) {
            val nativeAdResponse = adResponse.nativeAdResponse
            creationManager.createAds(
                adResponse,
                nativeAdResponse,
                adFactoriesProvider,
                creationListener
            )
        }
    }

    fun notifyLoadedListener(item: LoadedAdListenerItem) = loadListener.onLoaded(item)

    override fun onLoadFailed(error: AdRequestError) {
        loadListener.onAdLoadFailed(error)
    }

    fun notifyAdListener(item: AdListenerItem) = loadListener.onAdEvent(item)

    override fun isValidRequest(request: AdRequest?): Boolean {
        return true
    }

    @Synchronized
    override fun startLoading(request: AdRequest?) {
        throw NullPointerException()
    }

    override fun createError(): AdRequestError = errorFactory.createError()

    /**
     * Stops loading, clears stored responses and the timer, cancels the listener, releases the
     * retain from requestAd, marks the load cancelled and then cancels the creation manager.
     */
    fun cancelLoading() {
        stopLoading()
        getResponseStorage().clear()
        getTimer().stop()
        loadListener.cancel()
        referenceKeeper.release(ReferenceAction.LOAD, this)
        setLoadState(AdLoadState.CANCELLED)
        creationManager.cancel()
    }

    fun requestAd() {
        val request = requestData.adRequest
        // Invalid options fail at once, before any phase is tracked or the loader is retained, so
        // nothing needs releasing.
        if (requestData.options.isValid) {
            getLoadingPhasesManager().trackPhase(AdLoadingPhaseType.AD_LOADING, null)
            // Keeps the loader reachable while the load runs; cancelLoading releases it with the
            // same action.
            referenceKeeper.retain(ReferenceAction.LOAD, this)
            getReporter().report(requestData.adCount)
            getReporter().report(request.adUnitId)
            getReporter().report(requestData.pageId)
            getReporter().report(request.referrer)
            getReporter().report(requestData.blockId)
            // performLoad runs under this loader's monitor, the same lock that the synchronized
            // startLoading uses.
            synchronized(this) { performLoad(request) }
        } else {
            failLoading(AdRequestErrors.invalidOptions())
        }
    }

    inner class NativeAdCreationListener : NativeAdCreationCallbacks {

        override fun onNativeAdCreated(nativeAd: NativeAd) {
            // Each success callback finishes the base load first and then forwards its result.
            finishLoading()
            loadListener.onNativeAdLoaded(nativeAd)
        }

        override fun onNativeAdsCreated(nativeAds: ArrayList<NativeAd>) {
            finishLoading()
            loadListener.onNativeAdsLoaded(nativeAds)
        }

        override fun onSliderAdCreated(sliderAd: SliderAd) {
            finishLoading()
            loadListener.onSliderAdLoaded(sliderAd)
        }

        override fun onCreationFailed(error: AdRequestError) {
            // Tracks the AD_LOADING phase that requestAd started, then fails the load with the
            // creation error.
            getLoadingPhasesManager().trackPhase(AdLoadingPhaseType.AD_LOADING)
            failLoading(error)
        }
    }
}
