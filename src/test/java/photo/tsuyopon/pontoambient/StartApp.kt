package photo.tsuyopon.pontoambient

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, not a test: launches MainActivity as a launcher would (it binds the real
 * MonitorService), prints what the screen shows and saves it as target/screen.png.
 * Run with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        fun show(view: View) {
            when (view) {
                is CompoundButton -> println("[${if (view.isChecked) "x" else " "}] ${view.text}")
                is Button -> println("(${view.text})${if (view.isEnabled) "" else " disabled"}")
                is TextView -> println(view.text)
                is Spinner -> println("<${view.selectedItem}>")
                is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
            }
        }
        show(activity.findViewById(R.id.rootScroll))

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
