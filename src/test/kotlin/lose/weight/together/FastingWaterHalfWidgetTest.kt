/*
 * Checks the half-size fasting-and-water widget. The fasting side shows the stage text and icon
 * while fasting, or a "Start fasting at" time while eating. The water side shows cups with the
 * unit, and each side opens its own jumpUrl. A pixel test checks that the water arc, when over
 * target, reaches the bottom corners.
 */
package lose.weight.together

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateFormat
import android.widget.ImageView
import lose.weight.together.utils.WidgetUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FastingWaterHalfWidgetTest {
    private fun show(fasting: Boolean, startIn: Long, endIn: Long) =
        placeWith(FastingWaterHalfWidget::class.java, R.layout.litely_app_fasting_water_half_widget, fasting, startIn, endIn)

    @Test
    fun showsTheStageOrTheNextStartAndTheWater() {
        storeWater(5, 8, "cups")
        // 10 hours into a 16-hour fast gives the stage-3 small text.
        val fasting = show(true, -10 * HOUR, 6 * HOUR)
        assertEquals(string(R.string.fasting_state_3_small), fasting.text(R.id.tv_Fasting_half_state))
        assertEquals(R.drawable.ic_fasting_small, fasting.imageRes(R.id.img_fasting_half_state))
        assertEquals("5 cups", fasting.text(R.id.cm_water_half))
        assertTrue(fasting.tap(R.id.rl_fasting_water_half_container).contains("jumpUrl=tracker"))
        assertTrue(fasting.tap(R.id.rl_water_half_container).contains("jumpUrl=drink"))

        val eating = show(false, -5 * HOUR, 60_000)
        val next = DateFormat.format("hh:mm a", storedTime("nextFastingTime"))
        assertEquals("Start fasting at $next", eating.text(R.id.tv_Fasting_half_state))
        // 16 hours into a 17-hour fast gives stage 5.
        assertEquals(string(R.string.fasting_state_5), show(true, -16 * HOUR, HOUR).text(R.id.tv_Fasting_half_state))
    }

    /**
     * Only this test reads pixels, so only it needs NATIVE graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFullHalfCircleReachesTheBottomCorners() {
        // 9 cups of 8 is over the target, so the arc is drawn as a full half circle.
        storeWater(9, 8, "cups")
        val view = show(true, -10 * HOUR, 6 * HOUR)
        val arc = (view.findViewById<ImageView>(R.id.img_water_pb)!!.drawable as BitmapDrawable).bitmap
        // The arc lies on the circle through the top centre and the bottom corners, inset by half
        // the stroke, so at the bottom row it is half a stroke in from the left edge.
        assertEquals(Color.parseColor("#2A84F6"), arc.getPixel(WidgetUtils.dpToPx(9f) / 2, arc.height - 1))
    }
}
