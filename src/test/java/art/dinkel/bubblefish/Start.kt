/*
 * Launches MainActivity through resume, prints the start notice, draws the decor view into a
 * bitmap of its laid-out size and writes it as target/screen.png, then prints that file's path.
 */
package art.dinkel.bubblefish

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start on this machine (see README): MainActivity under Robolectric through onResume. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val app = launch()
        println("Bubblefish: ${app.vm.notice}")
        val view = app.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirm: ${File("target/screen.png").absolutePath}")
    }
}
