/*
 * Checks the two water widgets. The small one shows the stored cup count and unit and opens the
 * drink page. The weekly one fills each weekday from drinkWeekData, picks a full, half or empty
 * cup icon by progress, and marks drinkBelongDay's weekday with a background.
 */
package lose.weight.together

import android.widget.ImageView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterWidgetsTest {
    @Test
    fun smallWidgetShowsCupsAndOpensDrink() {
        storeWater(3, 8, "glasses")
        val view = place(WaterSmallWidget::class.java, R.layout.water_small_widget)
        assertEquals("3", view.text(R.id.tv_water_small_value))
        assertEquals("glasses", view.text(R.id.tv_water_small_cup))
        assertTrue(view.tap(R.id.ll_water_content).contains("jumpUrl=drink"))
    }

    @Test
    fun weeklyWidgetShowsEachDayAndHighlightsTheBelongDay() {
        // A fixed Wednesday at noon, so the highlighted day is known whatever day the test runs.
        val wednesday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 12, 0) }.timeInMillis
        // Indexes count from Sunday as 0; days missing from drinkData are shown as empty.
        widgetPrefs().edit().putLong("drinkBelongDay", wednesday)
            .putString("drinkWeekData", """{"drinkData":[{"index":0,"progress":1.0},{"index":2,"progress":0.5},{"index":6,"progress":0}]}""")
            .commit()
        val view = place(WaterWidget::class.java, R.layout.litely_app_water_widget)
        // Progress 1.0 shows "100%" and 0.5 shows "50%", while the missing Monday and the stored 0
        // for Saturday both show "0%".
        assertEquals(listOf("100%", "0%", "50%", "0%"), listOf(R.id.tv_sun_value, R.id.tv_mon_value, R.id.tv_tue_value, R.id.tv_sat_value).map { view.text(it) })
        // The icons follow the same progress values: full at 1.0, half at 0.5, none at 0.
        assertEquals(
            listOf(R.drawable.ic_widget_cup_full, R.drawable.ic_widget_cup_none, R.drawable.ic_widget_cup_half, R.drawable.ic_widget_cup_none),
            listOf(R.id.img_sun, R.id.img_mon, R.id.img_tue, R.id.img_sat).map { view.imageRes(it) })
        // Only the belong day's cell gets the week background, so Thursday's stays empty.
        assertEquals(R.drawable.widget_backgroud_water_week, view.imageRes(R.id.img_bg_wed))
        assertNull(view.findViewById<ImageView>(R.id.img_bg_thu)!!.drawable)
        assertTrue(view.tap(R.id.rl_water).contains("jumpUrl=drink"))
    }
}
