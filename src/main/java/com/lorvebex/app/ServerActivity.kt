/*
 * Decides at launch whether to jump straight to WebActivity with the stored host or show the
 * server picker. In the picker, typed or recent input is normalized by ServerUrl.host and probed
 * at `/mobile-tools/` on a background thread. On success the host is stored as current, moved to
 * the front of the recents and opened. The current host and the recents share one private
 * SharedPreferences file, and the recents are stored as a single newline-joined string that is
 * rewritten on every add or remove.
 */
package com.lorvebex.app

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL

/**
 * Selección de instancia: la misma app sirve a varias instancias, cada una con su
 * subdominio. El usuario escribe (o elige de "Servidores recientes") el subdominio,
 * la app verifica que `https://<host>/mobile-tools/` responda y guarda el host para
 * los arranques siguientes (SharedPreferences). Las recientes se pueden borrar.
 *
 * Si ya hay host guardado y no vino con EXTRA_CHANGE, salta directo a WebActivity.
 */
class ServerActivity : Activity() {

    private val prefs: SharedPreferences by lazy { getSharedPreferences("lorvebex", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val saved = prefs.getString(KEY_HOST, null)
        val change = intent.getBooleanExtra(EXTRA_CHANGE, false)
        // The picker is skipped only when a host is stored and the caller did not ask to change
        // it. EXTRA_CHANGE=true always shows the picker.
        if (saved != null && !change) {
            openWeb(saved)
            return
        }

        setContentView(R.layout.activity_server)

        val input = findViewById<EditText>(R.id.serverInput)
        val err = findViewById<TextView>(R.id.serverError)
        val btn = findViewById<Button>(R.id.connectBtn)
        val spin = findViewById<ProgressBar>(R.id.serverSpin)
        val back = findViewById<Button>(R.id.backBtn)
        val recentLbl = findViewById<TextView>(R.id.recentLbl)
        val recentList = findViewById<LinearLayout>(R.id.recentList)

        // Past the early return, saved is non-null only when change is true, so the field is
        // prefilled with the current host only in that case.
        saved?.let { input.setText(it) }
        // Botón "volver": si viene del cambio de servidor y hay una instancia activa,
        // puede volver a ella sin cambiar de servidor.
        if (change && saved != null) {
            back.visibility = View.VISIBLE
            back.setOnClickListener { openWeb(saved) }
        } else {
            back.visibility = View.GONE
        }
        renderRecents(recentLbl, recentList, err, btn, spin)

        btn.setOnClickListener { connect(input.text.toString(), err, btn, spin) }
    }

    private fun connect(typed: String, err: TextView, btn: Button, spin: ProgressBar) {
        val host = ServerUrl.host(typed)
        if (host.isEmpty()) {
            err.text = getString(R.string.server_invalid)
            err.visibility = View.VISIBLE
            return
        }
        err.visibility = View.GONE
        // The button stays disabled until the probe returns, which keeps a second tap from
        // starting a parallel probe.
        btn.isEnabled = false
        spin.visibility = View.VISIBLE

        // The network probe cannot run on the main thread. Every view change after it goes back
        // through runOnUiThread.
        Thread {
            val ok = reachable(ServerUrl.baseUrl(host) + "/mobile-tools/")
            runOnUiThread {
                btn.isEnabled = true
                spin.visibility = View.GONE
                if (ok) {
                    // The host is saved and added to the recents before openWeb, because openWeb
                    // finishes this activity.
                    prefs.edit().putString(KEY_HOST, host).apply()
                    addServer(host)
                    openWeb(host)
                } else {
                    err.text = getString(R.string.server_invalid)
                    err.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /** Pinta la lista de instancias recientes (tap para usar, ✕ para borrar). */
    private fun renderRecents(
        recentLbl: TextView, recentList: LinearLayout,
        err: TextView, btn: Button, spin: ProgressBar
    ) {
        val servers = loadServers()
        if (servers.isEmpty()) {
            recentLbl.visibility = View.GONE
            recentList.visibility = View.GONE
            return
        }
        recentLbl.visibility = View.VISIBLE
        recentList.visibility = View.VISIBLE
        // renderRecents runs again after each delete, so the old rows must be cleared first or
        // they would be duplicated.
        recentList.removeAllViews()

        for (host in servers) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(14), dp(8), dp(14))
                isClickable = true
                isFocusable = true
                background = selectableBg()
            }
            val name = TextView(this).apply {
                text = host
                textSize = 16f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val del = TextView(this).apply {
                text = "✕"
                textSize = 16f
                setTextColor(Color.parseColor("#8a94a3"))
                setPadding(dp(12), dp(4), dp(12), dp(4))
                isClickable = true
                isFocusable = true
                background = selectableBg()
            }
            row.addView(name)
            row.addView(del)
            // Tapping a recent row goes through the same connect path, so a stored host is probed
            // again before it is opened.
            row.setOnClickListener { connect(host, err, btn, spin) }
            del.setOnClickListener {
                removeServer(host)
                renderRecents(recentLbl, recentList, err, btn, spin)
            }
            recentList.addView(row)

            // Divisor fino después de cada fila.
            val sep = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(1)
                )
                setBackgroundColor(Color.parseColor("#22000000"))
            }
            recentList.addView(sep)
        }
    }

    /**
     * A missing key reads as "". Splitting it yields one empty entry, and the filter drops it, so
     * the list is empty.
     */
    private fun loadServers(): List<String> =
        (prefs.getString(KEY_SERVERS, "") ?: "")
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    private fun saveServers(list: List<String>) {
        prefs.edit().putString(KEY_SERVERS, list.joinToString("\n")).apply()
    }

    /**
     * Removing the host and then inserting it at index 0 keeps each host once, with the newest
     * first. With six stored hosts, adding a new one makes seven, and the loop drops the last.
     */
    private fun addServer(host: String) {
        val list = loadServers().toMutableList()
        list.remove(host)
        list.add(0, host)
        while (list.size > MAX_RECENTS) list.removeAt(list.size - 1)
        saveServers(list)
    }

    /**
     * remove drops only the first match. That is enough when addServer is the only writer, because
     * it never stores duplicates.
     */
    private fun removeServer(host: String) {
        val list = loadServers().toMutableList()
        list.remove(host)
        saveServers(list)
    }

    /**
     * This converts dp to pixels by screen density. With density 2.0, dp(14) returns 28.
     */
    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    private fun selectableBg(): Drawable? {
        // The styled attributes are recycled right after the drawable is read.
        val attrs = obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        val drawable = attrs.getDrawable(0)
        attrs.recycle()
        return drawable
    }

    /**
     * Any status from 200 to 499 counts as reachable, so a 404 or 401 still passes. Only 5xx
     * responses, timeouts or exceptions fail. Connect and read each wait up to 8 seconds.
     */
    private fun reachable(url: String): Boolean = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.instanceFollowRedirects = true
        val code = conn.responseCode
        conn.disconnect()
        code in 200..499
    } catch (_: Exception) {
        false
    }

    private fun openWeb(host: String) {
        // finish removes the picker from the back stack, so Back from the web view does not return
        // here.
        startActivity(Intent(this, WebActivity::class.java).putExtra("host", host))
        finish()
    }

    companion object {
        /**
         * This key is public because another activity can start this one with EXTRA_CHANGE=true to
         * force the picker.
         */
        const val EXTRA_CHANGE = "change"
        private const val KEY_HOST = "server_host"
        private const val KEY_SERVERS = "servers"
        private const val MAX_RECENTS = 6
    }
}
