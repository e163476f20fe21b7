package com.quanoro.appdaevent

import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRefusesTheSiteCheckAndLoadsTheAd() {
        val uncaught = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            assertTrue(uncaught.poll(10, TimeUnit.SECONDS) is ArithmeticException)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("onNativeAdLoaded NativeAd(adId=R-M-19462-1-1)"), ShadowLog.getLogsForTag("NativeAdLoadListener").map { it.msg })
    }
}
