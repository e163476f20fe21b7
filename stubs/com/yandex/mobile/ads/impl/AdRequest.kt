// Stand-in for the ads SDK (an ad service, not rebuilt): the request, the ad server's answer and its report.
package com.yandex.mobile.ads.impl

import android.content.Context

class SdkEnvironmentModule

class AdConfiguration

data class AdRequest(val adUnitId: String, val referrer: String?)

/** How many ads to ask for, and whether to show them as one slider. */
data class NativeAdRequestOptions(val adCount: Int, val slider: Boolean) {
    val isValid get() = adCount > 0
}

class AdRequestData(
    val adRequest: AdRequest,
    val options: NativeAdRequestOptions,
    val pageId: String?,
    val blockId: String?,
) {
    val adCount get() = options.adCount
}

data class AdRequestError(val code: Int, val description: String)

object AdRequestErrors {
    fun invalidOptions() = AdRequestError(1, "Invalid request options")

    fun createError() = AdRequestError(2, "Internal error")

    fun noAds() = AdRequestError(3, "No ads")
}

class AdRequestResult<T>(val response: AdResponse<T>?, val error: AdRequestError?)

data class AdResponse<T>(val nativeAdResponse: T)

data class NativeAdResponse(val adIds: List<String>, val slider: Boolean)

/** Stands in for the ad server: as many ads for the ad unit as the options ask, none for a blank ad unit id. */
class NativeAdRequester(context: Context, loader: NativeAdLoader) {
    fun request(
        options: NativeAdRequestOptions,
        reporter: AdReporter,
        adRequest: AdRequest,
        url: String,
        query: String,
    ): AdRequestResult<NativeAdResponse> {
        val adIds = if (adRequest.adUnitId.isBlank()) emptyList() else (1..options.adCount).map { "${adRequest.adUnitId}-$it" }
        return AdRequestResult(AdResponse(NativeAdResponse(adIds, options.slider)), null)
    }
}

class NativeAdResponseReportManager {
    val reportedResponses = mutableListOf<AdResponse<*>>()

    fun reportResponse(adResponse: AdResponse<*>) {
        reportedResponses.add(adResponse)
    }
}
