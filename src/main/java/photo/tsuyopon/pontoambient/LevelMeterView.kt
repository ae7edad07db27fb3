/*
 * Draws a horizontal level meter: a rounded background, a filled bar up to the RMS level, a short
 * line at the peak and a full-height line at the threshold. xForDb maps each level linearly from
 * −80..0 dB onto the view width. update stores the three levels and schedules a redraw on the next
 * animation frame.
 */
package photo.tsuyopon.pontoambient

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class LevelMeterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.surface_raised)
    }

    private val rmsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.blue)
    }

    private val peakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.text_primary)
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val thresholdPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.orange)
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val bounds = RectF()
    /**
     * The −80 dB starting levels put the RMS bar and the peak line at the left edge until update
     * is called.
     */
    private var rmsDb = -80f
    private var peakDb = -80f
    private var thresholdDb = -22f

    fun update(rmsDb: Float, peakDb: Float, thresholdDb: Float) {
        this.rmsDb = rmsDb
        this.peakDb = peakDb
        this.thresholdDb = thresholdDb
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(bounds, radius, radius, backgroundPaint)

        val rmsX = xForDb(rmsDb)
        // At −80 dB or below the bar width is 0, so it is not drawn.
        if (rmsX > 0f) {
            bounds.set(0f, 0f, rmsX, height.toFloat())
            canvas.drawRoundRect(bounds, radius, radius, rmsPaint)
        }

        val peakX = xForDb(peakDb)
        // The peak line is inset 4 pixels top and bottom, in raw pixels rather than density-scaled
        // units.
        canvas.drawLine(peakX, 4f, peakX, height - 4f, peakPaint)

        val thresholdX = xForDb(thresholdDb)
        canvas.drawLine(thresholdX, 0f, thresholdX, height.toFloat(), thresholdPaint)
    }

    private fun xForDb(value: Float): Float {
        // Example: −20 dB maps to (60/80) × width = 0.75 × width, and anything above 0 dB is drawn
        // at the full width.
        val clamped = value.coerceIn(MIN_DB, 0f)
        return ((clamped - MIN_DB) / -MIN_DB) * width
    }

    companion object {
        private const val MIN_DB = -80f
    }
}
