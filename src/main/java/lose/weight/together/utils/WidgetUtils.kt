/*
 * Draws ring and arch progress indicators into new ARGB bitmaps, converts between dp and pixels,
 * and formats timestamps for display. Both drawing methods size their stroke with dpToPx, paint a
 * background track in backColor, then draw a swept-gradient arc whose length scales with percent,
 * so percent is read as a fraction from 0 to 1. The four constants are durations in milliseconds.
 */
package lose.weight.together.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.SweepGradient
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

object WidgetUtils {

    /**
     * 3, 9, 12 and 15 hours in milliseconds, for example 3 * 3600 * 1000 = 10,800,000; the
     * largest, 54,000,000, still fits in an Int.
     */
    val FASTING_BLOOD_UP_DONE = 3 * 3600 * 1000
    val FASTING_BLOOD_DONE = 9 * 3600 * 1000
    val FASTING_BLOOD_AVG_DONE = 12 * 3600 * 1000
    val FASTING_BURNING_DONE = 15 * 3600 * 1000

    fun getProgressBitMap(width: Int, height: Int, backColor: Int, percent: Double, gradientStartColor: Int, gradientEndColor: Int): Bitmap {

        val STROKE_WIDTH = dpToPx(9f).toFloat()
        val bgBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bgBitmap)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = STROKE_WIDTH
        paint.color = backColor


        // The radius is half the shorter side minus half the stroke, so the stroke's outer edge
        // touches the bitmap edge.
        c.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - STROKE_WIDTH / 2f, paint)


        val paint2 = Paint()
        paint2.isAntiAlias = true
        paint2.style = Paint.Style.STROKE
        paint2.strokeWidth = STROKE_WIDTH

        val colors = intArrayOf(gradientStartColor, gradientEndColor)
        val positions = FloatArray(2)
        positions[0] = 0f
        // The gradient runs from the start color to the end color over the swept fraction, so the
        // end color lands where the arc stops; past that position the end color holds.
        positions[1] = (percent.toFloat()) // 0~ 1

        val sweepGradient = SweepGradient(width / 2f, height / 2f, colors, positions)
        val matrix = Matrix()
        // SweepGradient begins at three o'clock; rotating by -90 degrees about the center moves
        // its start to twelve o'clock, matching the arc's start angle.
        matrix.setRotate(-90f, width / 2f, height / 2f)
        sweepGradient.setLocalMatrix(matrix)
        paint2.shader = sweepGradient


        val paint3 = Paint()
        paint3.isAntiAlias = true
        paint3.color = gradientStartColor
        // A filled dot at the top center, with a radius of half the stroke, rounds the arc's
        // starting end, since paint2 keeps the default butt cap.
        c.drawCircle(width / 2f, STROKE_WIDTH / 2, STROKE_WIDTH / 2, paint3)

        c.drawArc(
            STROKE_WIDTH / 2f, STROKE_WIDTH / 2f,
            width - STROKE_WIDTH / 2f, height - STROKE_WIDTH / 2f, -90f,
            360 * percent.toFloat(),false, paint2)

        // round cap at the end of the progress arc
        paint3.color = gradientEndColor
        // Places the dot 360*percent degrees clockwise from twelve o'clock: x = cx + sin*radius
        // and y = cy - cos*radius. For percent 0.25 this gives (width - stroke/2, height/2), the
        // three o'clock point.
        c.drawCircle(
            (width/2f + Math.sin(Math.toRadians(360 * percent)).toFloat()
                    * (width / 2f - STROKE_WIDTH / 2f)),
            height / 2 - Math.cos(Math.toRadians(360 * percent)).toFloat()
                    * (width / 2f - STROKE_WIDTH / 2f),
            STROKE_WIDTH / 2,
            paint3
        )

        return bgBitmap
    }


    /**
     * Draws a round-capped arch whose ends reach the bitmap's bottom corners and whose top touches
     * the top edge, then overlays a gradient arc covering percent of the arch.
     */
    fun getHalfCircleProgressBitMap(mWidth: Int, mHeight: Int, backColor: Int, percent: Double, gradientStartColor: Int, gradientEndColor: Int): Bitmap {

        val mStrokeWidth = dpToPx(9f).toFloat()
        val bg_bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(bg_bitmap)

        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = mStrokeWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = backColor

        // radius of the circle through the bitmap's bottom corners and top center, and the angle the arc spans
        val r = (mWidth/2f * mWidth / 2f + mHeight * mHeight)/(2*mHeight) - mStrokeWidth/2f
        // asin of half the chord over the radius gives half the angle; the ratio never exceeds 1
        // because w²/4 + h² ≥ w·h. For width 200 and height 100 the ratio is 20000/20000 = 1, so
        // arcAngle is 180 and r is 100 minus half the stroke.
        val arcAngle = Math.toDegrees((2 * Math.asin(( (mHeight * mWidth)/( (mWidth/2f * mWidth/2f) + mHeight * mHeight)).toDouble()).toFloat()).toDouble()).toFloat()

        // A start of -90 - arcAngle/2 centers the arc on twelve o'clock; for 180 degrees it runs
        // clockwise from nine o'clock to three o'clock.
        c.drawArc(mWidth / 2f - r, mStrokeWidth / 2f,
            mWidth / 2f + r, mStrokeWidth / 2f + 2 * r,
            90 - arcAngle/2 - 180, arcAngle, false, paint)

        val sweepPaint = Paint()
        sweepPaint.isAntiAlias = true
        sweepPaint.style = Paint.Style.STROKE
        sweepPaint.strokeWidth = mStrokeWidth

        val colors = intArrayOf(gradientStartColor, gradientEndColor)
        // The arc's share of a full turn times percent, so the gradient ends with the arc.
        val positions = floatArrayOf(0f, arcAngle / 360f * percent.toFloat())

        val sweepGradient = SweepGradient(
            mWidth / 2f, mStrokeWidth / 2f + r, colors, positions)

        val matrix = Matrix()

        // Moves the gradient's start from three o'clock to the arc's left end.
        matrix.setRotate(90 - arcAngle/2 - 180, mWidth / 2f, r + mStrokeWidth / 2f)
        sweepGradient.setLocalMatrix(matrix)
        sweepPaint.shader = sweepGradient
        sweepPaint.strokeCap = Paint.Cap.ROUND
        // Uses the same start and sweeps arcAngle*percent, so percent 0.5 on a 180-degree arch
        // ends at twelve o'clock; the round cap reaches half a stroke past each end.
        c.drawArc(
            mWidth / 2f - r, mStrokeWidth / 2f,
            mWidth / 2f + r, mStrokeWidth / 2f + 2 * r,
            90 - arcAngle/2 - 180, arcAngle * percent.toFloat(), false, sweepPaint
        )

        return bg_bitmap
    }

    fun dpToPx(dpValue: Float): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; the density
        // comes from the system resources rather than a particular context.
        return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    fun pxToDp(pxValue: Float): Int {
        return (pxValue / Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Compares calendar days in the default time zone by formatting both the epoch-millisecond
     * time and now as yyyy-MM-dd strings.
     */
    fun isToday(time: Long) : Boolean {
        val sdf : SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(time) == sdf.format(Date())
    }

    fun getDateTimeString(time: Long) : CharSequence {
        // Gives the abbreviated month name followed by the two-digit day of the month, localized
        // by Android's DateFormat.
        return DateFormat.format("MMM dd", time)
    }
}
