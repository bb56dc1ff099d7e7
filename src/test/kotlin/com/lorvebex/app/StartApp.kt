package com.lorvebex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Arranque de la app (no es un test): abre la actividad launcher del manifest en Robolectric
 * y guarda un PNG de la pantalla. `mvn -q test -Dtest=StartApp`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val root = Robolectric.buildActivity(type, launch).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: $png")
    }
}
