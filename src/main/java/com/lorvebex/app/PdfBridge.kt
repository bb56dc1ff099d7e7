package com.lorvebex.app

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

/**
 * Puente JS → Java: la web llama a estos métodos para compartir archivos
 * (PDF, Excel, …) y para volver a elegir el servidor.
 */
class PdfBridge(private val act: Activity) {
    @JavascriptInterface
    fun savePdf(base64: String, filename: String) {
        // Delegates to shareFile with the MIME type fixed to PDF.
        shareFile(base64, filename, "application/pdf")
    }

    /**
     * Comparte cualquier archivo (PDF, Excel .xlsx, …). La web codifica el binario
     * en Base64 y lo entrega aquí; el usuario elige la app desde el selector.
     * Usa el FileProvider, así que no requiere permiso de almacenamiento.
     */
    @JavascriptInterface
    fun shareFile(base64: String, filename: String, mime: String) {
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val dir = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: act.filesDir
            // Every character outside letters, digits, "_", "." and "-" becomes "_", so "ruta
            // 1/a.pdf" turns into "ruta_1_a.pdf"; a blank result falls back to "archivo".
            val name = filename.replace(Regex("[^A-Za-z0-9_.-]"), "_").ifBlank { "archivo" }
            // An existing file with the same name is overwritten.
            val file = File(dir, name).apply { writeBytes(bytes) }
            // The authority must match the FileProvider declared in the manifest, and dir must be
            // one of its paths, or this throws.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                // Sin MIME conocido se comparte como binario genérico.
                type = mime.ifBlank { "application/octet-stream" }
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // JavascriptInterface calls arrive on a background thread, so the chooser is started
            // on the UI thread.
            act.runOnUiThread {
                act.startActivity(Intent.createChooser(send, "Compartir"))
            }
        } catch (e: Exception) {
            // Si falla, se avisa al usuario.
            act.runOnUiThread {
                Toast.makeText(act, "No se pudo compartir el archivo", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Vuelve a la pantalla "Servidor" para elegir la instancia. Marca el cambio
     * para que no se salte directo a la web con el host guardado.
     */
    @JavascriptInterface
    fun changeServer() {
        // finish() removes this screen from the back stack, so Back does not return to the old
        // instance.
        act.runOnUiThread {
            act.startActivity(
                Intent(act, ServerActivity::class.java).putExtra(ServerActivity.EXTRA_CHANGE, true)
            )
            act.finish()
        }
    }
}
