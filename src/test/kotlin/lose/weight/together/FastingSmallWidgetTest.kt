/*
 * Checks the small fasting widget in both states, storing litelyData relative to now before each
 * placement. While fasting, it expects the fasting background, a chronometer counting from the
 * start time, a progress ring drawn as a bitmap, and a tap that opens the tracker. While eating,
 * it expects the next start shown as time plus AM/PM when it falls today, or as a month and day
 * otherwise. NATIVE graphics mode lets the ring bitmap hold real pixels.
 */
package lose.weight.together

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateFormat
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FastingSmallWidgetTest {
    private fun show(fasting: Boolean, startIn: Long, endIn: Long) =
        placeWith(FastingSmallWidget::class.java, R.layout.fasting_small_widget, fasting, startIn, endIn)

    @Test
    fun fastingShowsTheChronometerAndAWhiteRing() {
        // Started 10 hours ago and ending in 6, so this is a 16-hour fast.
        val view = show(true, -10 * HOUR, 6 * HOUR)
        assertEquals(R.drawable.widget_backgroud_fasting, view.imageRes(R.id.img_fasting_bg))
        assertEquals(string(R.string.fasting), view.text(R.id.tv_fasting_small_title))
        assertTrue(view.shown(R.id.cm_fasting_time_small))
        // Allows one minute either way between the chronometer's base and the stored start.
        assertEquals(10 * HOUR.toDouble(), view.counted(R.id.cm_fasting_time_small).toDouble(), 60_000.0)
        // 10 of 16 hours: the ring is white at three o'clock, past a quarter of the way round.
        val ring = (view.findViewById<ImageView>(R.id.img_pb_fasting)!!.drawable as BitmapDrawable).bitmap
        assertEquals(Color.WHITE, ring.getPixel(ring.width - 2, ring.height / 2))
        assertTrue(view.tap(R.id.ll_fasting_content).contains("jumpUrl=tracker"))
    }

    @Test
    fun eatingShowsTheNextStartTodayOrItsDate() {
        // The fast ends and the next one starts one minute from now, which normally falls on the
        // same day.
        val today = show(false, -5 * HOUR, 60_000)
        assertFalse(today.shown(R.id.cm_fasting_time_small))
        assertEquals(R.drawable.widget_backgroud_eating, today.imageRes(R.id.img_fasting_bg))
        val next = storedTime("nextFastingTime")
        assertEquals(DateFormat.format("hh:mm", next).toString(), today.text(R.id.tv_fasting_small_value))
        assertEquals(DateFormat.format("a", next).toString(), today.text(R.id.tv_fasting_small_pm))
        // 50 hours ahead is always a later day, so the date format is used and the AM/PM text is
        // empty.
        val later = show(false, -5 * HOUR, 50 * HOUR)
        assertEquals(DateFormat.format("MMM dd", storedTime("nextFastingTime")).toString(), later.text(R.id.tv_fasting_small_value))
        assertEquals("", later.text(R.id.tv_fasting_small_pm))
    }
}
