/*
 * Drives ServerActivity under Robolectric through its own widgets: each test types a host or taps
 * a recent row, then reads back the shared preferences and the next started activity. The
 * connection check runs off the main thread, so every click goes through clickAndWait, which keeps
 * the test waiting while the spinner shows. Tests that expect a successful check run inside
 * InstanceServer, whose recorded requests show what the check fetched.
 */
package com.lorvebex.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {

    /**
     * Tests seed and read this file directly under the keys "server_host" (last host opened) and
     * "servers" (recents).
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lorvebex", Context.MODE_PRIVATE)
    private val demo = "demo.fleetcloud.example"

    /**
     * setup() runs the activity through to resumed before the test touches it; change goes in as
     * EXTRA_CHANGE, which stops a saved host from opening the web view at once.
     */
    private fun start(change: Boolean = false) = Robolectric.buildActivity(
        ServerActivity::class.java, Intent().putExtra(ServerActivity.EXTRA_CHANGE, change)
    ).setup().get()

    private fun ServerActivity.view(id: Int) = findViewById<View>(id)

    /** Pulsa la vista y espera a que termine la verificación en su hilo. */
    private fun ServerActivity.clickAndWait(v: View) {
        v.performClick()
        // The wait ends once the spinner is hidden or after 20 seconds; each pass sleeps 20 ms for
        // the background check and idles the main looper so the posted UI updates run.
        val end = System.currentTimeMillis() + 20_000
        while (view(R.id.serverSpin).visibility == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun ServerActivity.connect(typed: String) {
        findViewById<EditText>(R.id.serverInput).setText(typed)
        clickAndWait(view(R.id.connectBtn))
    }

    /**
     * Yields the "host" extra only when the next started activity is WebActivity, otherwise null;
     * Robolectric removes each intent it returns, so a second call sees the next one.
     */
    private fun ServerActivity.openedHost(): String? = shadowOf(this).nextStartedActivity
        ?.takeIf { it.component?.className == WebActivity::class.java.name }?.getStringExtra("host")

    /**
     * Recents are one newline-joined string; empty pieces are dropped, so a missing key or ""
     * gives an empty list.
     */
    private fun recents() = prefs.getString("servers", "")!!.split("\n").filter { it.isNotEmpty() }
    private fun saveRecents(list: List<String>) = prefs.edit().putString("servers", list.joinToString("\n")).commit()

    @Test
    fun startHidesWhatHasNothingToShow() {
        val a = start()
        assertEquals(View.VISIBLE, a.view(R.id.serverInput).visibility)
        // With no recents saved and no change requested there is no error, spinner, back button or
        // recent list to show.
        for (id in listOf(R.id.serverError, R.id.serverSpin, R.id.backBtn, R.id.recentLbl, R.id.recentList)) {
            assertEquals(View.GONE, a.view(id).visibility)
        }
    }

    @Test
    fun blankOrUnansweredInputShowsInvalidAndSavesNothing() {
        val a = start()
        val err = a.findViewById<TextView>(R.id.serverError)
        a.connect(" https:// ")
        assertEquals(a.getString(R.string.server_invalid), err.text.toString())
        assertEquals(View.VISIBLE, err.visibility)

        // Hiding the error by hand proves the second attempt shows it again; "nadie" gets no
        // answer here, so the button comes back enabled and nothing is saved or opened.
        err.visibility = View.GONE
        a.connect("nadie")
        assertEquals(View.VISIBLE, err.visibility)
        assertTrue(a.view(R.id.connectBtn).isEnabled)
        assertNull(prefs.getString("server_host", null))
        assertNull(a.openedHost())
    }

    @Test
    fun connectSavesHostAndOpensWeb() = InstanceServer().use { server ->
        val a = start()
        a.connect("demo")
        // Typed "demo" was expanded to the full host, and the check made a single GET of
        // /mobile-tools/.
        assertEquals(listOf("GET /mobile-tools/"), server.requests)
        assertEquals(demo, prefs.getString("server_host", null))
        assertEquals(listOf(demo), recents())
        assertEquals(demo, a.openedHost())
        assertTrue(a.isFinishing)
    }

    @Test
    fun recentsKeepSixWithoutRepeats() = InstanceServer().use {
        // Six saved recents plus the new host: demo goes first and s6, the oldest, drops out,
        // keeping six.
        val others = (1..6).map { "s$it.example" }
        saveRecents(others)
        start().connect("demo")
        assertEquals(listOf(demo) + others.take(5), recents())

        // Tocar una reciente pasa por la misma verificación y la sube al principio.
        prefs.edit().remove("server_host").commit()
        // Removing server_host first keeps start() from opening the web view; demo sits at index 3
        // and rows alternate with dividers, so child 6 is its row, and afterwards demo moves to
        // the front without a duplicate.
        saveRecents(others.take(3) + demo + others.drop(4))
        val a = start()
        a.clickAndWait(a.findViewById<ViewGroup>(R.id.recentList).getChildAt(6)) // filas y divisores
        assertEquals(listOf(demo) + others.take(3) + others.drop(4), recents())
        assertEquals(demo, a.openedHost())
    }

    @Test
    fun savedHostOpensWebUnlessChanging() {
        prefs.edit().putString("server_host", demo).commit()
        assertEquals(demo, start().openedHost())

        // Changing server prefills the saved host and opens nothing until back is pressed.
        val a = start(change = true)
        assertEquals(demo, a.findViewById<EditText>(R.id.serverInput).text.toString())
        assertNull(a.openedHost())
        a.view(R.id.backBtn).performClick()
        assertEquals(demo, a.openedHost())
    }

    @Test
    fun deletingRecentsRedrawsAndHidesWhenEmpty() {
        saveRecents(listOf("a.example", "b.example"))
        val a = start()
        val list = a.findViewById<ViewGroup>(R.id.recentList)
        // The lambda fetches child 0 again on each use because a delete redraws the list; in a
        // row, child 0 is the host text and child 1 the delete button.
        val firstRow = { list.getChildAt(0) as ViewGroup }
        firstRow().getChildAt(1).performClick() // ✕
        assertEquals(listOf("b.example"), recents())
        assertEquals("b.example", (firstRow().getChildAt(0) as TextView).text.toString())
        firstRow().getChildAt(1).performClick()
        // Deleting the last recent hides both the label and the list.
        assertEquals(View.GONE, a.view(R.id.recentLbl).visibility)
        assertEquals(View.GONE, list.visibility)
    }
}
