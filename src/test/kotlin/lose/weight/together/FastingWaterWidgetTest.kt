/*
 * Checks the wide fasting-and-water widget. Fasting shows the chronometer, the start subtitle and
 * the fasting icon, and eating shows the next fasting time. Once the fast's end has passed, the
 * due text replaces the title. The water count and unit sit in separate views, and each side opens
 * its own jumpUrl.
 */
package lose.weight.together

import android.text.format.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastingWaterWidgetTest {
    private fun show(fasting: Boolean, startIn: Long, endIn: Long) =
        placeWith(FastingWaterWidget::class.java, R.layout.litely_app_fasting_water_widget, fasting, startIn, endIn)

    @Test
    fun showsFastingOrEatingBesideTheWater() {
        storeWater(5, 8, "cups")
        val fasting = show(true, -10 * HOUR, 6 * HOUR)
        assertTrue(fasting.shown(R.id.cm_fasting_time))
        assertEquals(string(R.string.fast_subtitle_start), fasting.text(R.id.tv_fasting_title))
        assertEquals(R.drawable.ic_fasting_small, fasting.imageRes(R.id.img_fasting_state))
        assertEquals("5", fasting.text(R.id.tv_water_value))
        assertEquals("cups", fasting.text(R.id.tv_water_cup))
        assertTrue(fasting.tap(R.id.rl_fasting_water_container).contains("jumpUrl=tracker"))
        assertTrue(fasting.tap(R.id.rl_water_container).contains("jumpUrl=drink"))

        // The fast ends one minute from now, so the widget is still counting down to the next
        // start.
        val eating = show(false, -5 * HOUR, 60_000)
        assertFalse(eating.shown(R.id.cm_fasting_time))
        assertEquals(string(R.string.eat_subtitle_start), eating.text(R.id.tv_fasting_title))
        assertEquals(DateFormat.format("hh:mm", storedTime("nextFastingTime")).toString(), eating.text(R.id.tv_fasting_at_value))
        // The end passed a minute ago, so the widget shows the due subtitle and hides the title.
        val due = show(false, -5 * HOUR, -60_000)
        assertEquals(string(R.string.eat_subtitle), due.text(R.id.tv_can_eating))
        assertFalse(due.shown(R.id.tv_fasting_title))
    }
}
