/*
 * Checks WidgetUtils day comparison and dp-to-pixel rounding.
 */
package lose.weight.together

import lose.weight.together.utils.WidgetUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WidgetUtilsTest {
    @Test
    fun isTodayComparesCalendarDays() {
        assertTrue(WidgetUtils.isToday(System.currentTimeMillis()))
        assertFalse(WidgetUtils.isToday(System.currentTimeMillis() - 24 * HOUR))
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun dpToPxRoundsAtTheDensity() {
        // At 420dpi the density is 2.625, so 9 dp gives 23.625 and becomes 24, while 60 dp gives
        // 157.5 and becomes 158.
        assertEquals(24, WidgetUtils.dpToPx(9f))
        assertEquals(158, WidgetUtils.dpToPx(60f))
    }
}
