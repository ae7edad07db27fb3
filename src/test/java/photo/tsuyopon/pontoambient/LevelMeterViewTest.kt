package photo.tsuyopon.pontoambient

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LevelMeterViewTest {
    @Test
    fun drawsRmsPeakAndThreshold() {
        val context = RuntimeEnvironment.getApplication()
        val meter = LevelMeterView(context)
        meter.layout(0, 0, 400, 20)
        // On 400 px, -40 dB ends at 200, -20 dB lies at 300 and -10 dB at 350.
        meter.update(-40f, -20f, -10f)
        val bitmap = Bitmap.createBitmap(400, 20, Bitmap.Config.ARGB_8888)
        meter.draw(Canvas(bitmap))

        assertEquals(context.getColor(R.color.blue), bitmap.getPixel(100, 10))
        assertEquals(context.getColor(R.color.surface_raised), bitmap.getPixel(250, 10))
        assertEquals(context.getColor(R.color.text_primary), bitmap.getPixel(300, 10))
        assertEquals(context.getColor(R.color.orange), bitmap.getPixel(350, 10))
    }
}
