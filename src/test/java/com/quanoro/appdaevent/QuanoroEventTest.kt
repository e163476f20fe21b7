package com.quanoro.appdaevent

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
class QuanoroEventTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun latestDialogOpens(title: String, url: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(title, shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        return dialog
    }

    @Test
    fun getResponseReturnsTheVersionThatThePanelHoldsForTheAppUrl() {
        PanelServer(mapOf(quanoroEvent.app_url to "2.1")).use {
            assertEquals("2.1", quanoroEvent.getResponse())
        }
    }

    @Test(expected = IOException::class)
    fun getResponseThrowsWhenThePanelIsUnreachable() {
        quanoroEvent.getResponse()
    }

    @Test
    fun getAppVersionIsTheManifestVersionName() {
        assertEquals("1.0", quanoroEvent.getAppVersion(activity))
    }

    @Test
    fun errorDialogAndItsToastShowOnTheUiThreadAndOpenTheSite() {
        Thread { quanoroEvent.showErrorDialog(activity, IOException()) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        latestDialogOpens("Скачано с MODS-PORTAL.EXAMPLE!", "https://mods-portal.example")
        assertEquals("Скачивайте еще больше крутых игр на MODS-PORTAL.EXAMPLE :)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun errorDialogIsNotShownOnceTheActivityIsDestroyed() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        controller.pause().stop().destroy()
        quanoroEvent.showErrorDialog(controller.get(), IOException())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun mediaDialogShowsTheAssetImageAndOpensTheUrl() {
        quanoroEvent.showMedia(activity, "quanoro1x.bin", "1xBet", "descr", "https://mods-portal.example/1x.html")
        val dialog = latestDialogOpens("1xBet", "https://mods-portal.example/1x.html")
        assertEquals(64, ((shadowOf(dialog).view as ImageView).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun mediaDialogWithAMissingAssetShowsWithoutAnImage() {
        quanoroEvent.showMedia(activity, "missing.bin", "1WIN", "descr", "https://mods-portal.example/1w.html")
        val dialog = latestDialogOpens("1WIN", "https://mods-portal.example/1w.html")
        assertNull((shadowOf(dialog).view as ImageView).drawable)
    }
}
