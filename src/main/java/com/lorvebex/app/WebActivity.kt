package com.lorvebex.app

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Muestra la app web de la instancia (`ServerUrl.entryUrl`) en un WebView. La web
 * llama al puente "Android" (PdfBridge) para compartir archivos o cambiar de servidor.
 */
class WebActivity : Activity() {

    private val bridge = PdfBridge(this)
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Sin WebViewClient los enlaces de la instancia se abrirían en el navegador.
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(bridge, "Android")
        setContentView(web)
        web.loadUrl(ServerUrl.entryUrl(intent.getStringExtra("host")))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each item uses its string's id as its own.
        menu.add(0, R.string.reload, 0, R.string.reload)
        menu.add(0, R.string.change_server, 1, R.string.change_server)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.reload -> web.reload()
            R.string.change_server -> bridge.changeServer()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
