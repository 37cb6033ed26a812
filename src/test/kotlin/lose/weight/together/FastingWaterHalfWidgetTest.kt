package lose.weight.together

import android.text.format.DateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastingWaterHalfWidgetTest {
    private fun show(fasting: Boolean, startIn: Long, endIn: Long) =
        placeWith(FastingWaterHalfWidget::class.java, R.layout.litely_app_fasting_water_half_widget, fasting, startIn, endIn)

    @Test
    fun showsTheStageOrTheNextStartAndTheWater() {
        storeWater(5, 8, "cups")
        val fasting = show(true, -10 * HOUR, 6 * HOUR)
        assertEquals(string(R.string.fasting_state_3_small), fasting.text(R.id.tv_Fasting_half_state))
        assertEquals(R.drawable.ic_fasting_small, fasting.imageRes(R.id.img_fasting_half_state))
        assertEquals("5 cups", fasting.text(R.id.cm_water_half))
        assertTrue(fasting.tap(R.id.rl_fasting_water_half_container).contains("jumpUrl=tracker"))
        assertTrue(fasting.tap(R.id.rl_water_half_container).contains("jumpUrl=drink"))

        val eating = show(false, -5 * HOUR, 60_000)
        val next = DateFormat.format("hh:mm a", storedTime("nextFastingTime"))
        assertEquals("Start fasting at $next", eating.text(R.id.tv_Fasting_half_state))
        assertEquals(string(R.string.fasting_state_5), show(true, -16 * HOUR, HOUR).text(R.id.tv_Fasting_half_state))
    }
}
