// Stand-in for the ads SDK (an ad service, not rebuilt): the base loader and what it tracks.
package com.yandex.mobile.ads.impl

import android.content.Context
import android.util.Log
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

enum class AdLoadState { NOT_STARTED, LOADING, LOADED, FAILED, CANCELLED }

enum class AdLoadingPhaseType { AD_LOADING }

enum class ReferenceAction { LOAD }

abstract class AdLoader<T>(
    private val context: Context,
    private val loadingPhasesManager: AdLoadingPhasesManager,
    adConfiguration: AdConfiguration,
    private val executor: Executor,
    coroutineScope: CoroutineScope,
) {
    private val reporter = AdReporter()
    private val responseStorage = mutableListOf<AdResponse<T>>()
    private val timer = AdLoadTimer()
    private var loadState = AdLoadState.NOT_STARTED
    protected val errorFactory = AdRequestErrors

    init {
        ApplicationContextHolder.hold(context)
    }

    abstract fun createRequest(url: String, query: String): AdRequestResult<T>

    open fun handleAdResponse(adResponse: AdResponse<T>) {
        responseStorage.add(adResponse)
    }

    abstract fun onLoadFailed(error: AdRequestError)

    abstract fun isValidRequest(request: AdRequest?): Boolean

    abstract fun startLoading(request: AdRequest?)

    abstract fun createError(): AdRequestError

    fun getReporter() = reporter

    fun isCancelled() = loadState == AdLoadState.CANCELLED

    fun getDefaultContext() = context

    fun stopLoading() = setLoadState(AdLoadState.NOT_STARTED)

    fun getResponseStorage() = responseStorage

    fun getTimer() = timer

    fun setLoadState(state: AdLoadState) {
        loadState = state
    }

    fun getLoadingPhasesManager() = loadingPhasesManager

    /** Asks the ad server on the executor; its response goes to handleAdResponse, its error to failLoading. */
    fun performLoad(request: AdRequest) {
        setLoadState(AdLoadState.LOADING)
        timer.start()
        executor.execute {
            val result = createRequest(AD_SERVER_URL, "ad_unit_id=${request.adUnitId}")
            result.response?.let { handleAdResponse(it) } ?: failLoading(result.error ?: createError())
        }
    }

    fun failLoading(error: AdRequestError) {
        setLoadState(AdLoadState.FAILED)
        timer.stop()
        onLoadFailed(error)
    }

    fun finishLoading() {
        setLoadState(AdLoadState.LOADED)
        timer.stop()
    }

    private companion object {
        const val AD_SERVER_URL = "https://ads.example/v1/native"
    }
}

/** Records every value reported to it, in order. */
class AdReporter {
    val reported = mutableListOf<Any?>()

    fun report(value: Any?) {
        reported.add(value)
    }
}

class AdLoadTimer {
    var running = false
        private set

    fun start() {
        running = true
    }

    fun stop() {
        running = false
    }
}

class AdLoadingPhasesManager {
    val trackedPhases = mutableListOf<AdLoadingPhaseType>()

    fun trackPhase(type: AdLoadingPhaseType, data: Map<String, Any>? = null) {
        trackedPhases.add(type)
    }
}

/** Holds strong references per action, so that what is retained stays reachable until released. */
class StrongReferenceKeepingManager {
    val references = mutableMapOf<ReferenceAction, MutableSet<Any>>()

    fun retain(action: ReferenceAction, reference: Any) {
        references.getOrPut(action) { mutableSetOf() }.add(reference)
    }

    fun release(action: ReferenceAction, reference: Any) {
        references[action]?.remove(reference)
    }
}

object ApplicationContextHolder {
    private var applicationContext: Context? = null

    fun hold(context: Context) {
        applicationContext = context.applicationContext
    }

    fun getApplicationContext() = applicationContext
}

object Logger {
    fun log() {
        Log.d("Logger", "using the application context")
    }
}
