/*
 * Opens WebActivity for a fixed host and reaches its WebView and its JavaScript bridge through
 * Robolectric. The tests then call the bridge as the page would and unwrap the share chooser to
 * check the intent and the file it carries.
 */
package com.lorvebex.app

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    private val activity = Robolectric.buildActivity(
        WebActivity::class.java, Intent().putExtra("host", "demo.fleetcloud.example")
    ).setup().get()
    /**
     * setContentView got the WebView directly, so it is the only child of the content frame.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * The bridge is looked up by the name the page uses, "Android".
     */
    private val bridge = shadowOf(web).getJavascriptInterface("Android") as PdfBridge

    /** El Intent que el chooser "Compartir" lleva dentro. */
    private fun shared(): Intent {
        // Fails if nothing was started; otherwise it checks the chooser title and returns the
        // ACTION_SEND intent carried in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartir", chooser.getStringExtra(Intent.EXTRA_TITLE))
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun Intent.stream(): Uri = getParcelableExtra(Intent.EXTRA_STREAM)!!

    @Test
    fun loadsInstanceWithBridge() {
        // The host becomes an https URL for /mobile-tools/ with app=1.
        assertEquals("https://demo.fleetcloud.example/mobile-tools/?app=1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test
    fun menuReloadsAndChangesServer() {
        // Menu items are found by string id because onCreateOptionsMenu uses each string id as the
        // item id.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        assertEquals(activity.getString(R.string.reload), menu.findItem(R.string.reload).title)
        assertEquals(activity.getString(R.string.change_server), menu.findItem(R.string.change_server).title)
        activity.onOptionsItemSelected(menu.findItem(R.string.reload))
        assertEquals(1, shadowOf(web).reloadInvocations)
        activity.onOptionsItemSelected(menu.findItem(R.string.change_server))
        // Changing server starts ServerActivity with EXTRA_CHANGE set and finishes the web
        // activity.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ServerActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(ServerActivity.EXTRA_CHANGE, false))
        assertTrue(activity.isFinishing)
    }

    // One test alone: FileProvider caches its roots, and each test has its own folders.
    @Test
    fun sharesDecodedFilesThroughProvider() {
        // The bytes read back through the content resolver show the payload was base64-decoded
        // before it was written.
        bridge.savePdf("JVBERi0xLjQ=", "a.pdf")
        val send = shared()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.stream()
        assertEquals("content", uri.scheme)
        assertEquals("com.lorvebex.app.fileprovider", uri.authority)
        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals("%PDF-1.4".toByteArray(), bytes)

        // The slash and space in the name become underscores, and an empty MIME type falls back to
        // application/octet-stream.
        bridge.shareFile("AAE=", "ruta 1/a.pdf", "")
        val other = shared()
        assertEquals("application/octet-stream", other.type)
        assertEquals("ruta_1_a.pdf", other.stream().lastPathSegment)
    }

    @Test
    fun invalidBase64StartsNothingAndWarns() {
        // "x" is not valid base64, so no chooser starts and a toast reports the failure.
        bridge.shareFile("x", "x.bin", "application/octet-stream")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No se pudo compartir el archivo", ShadowToast.getTextOfLatestToast())
    }
}
