/*
 * Checks that the enable and disable broadcasts toggle the is_added_widget preference for each
 * widget provider. It also checks that malformed stored fasting data stops no widget from being
 * placed, while the fasting-and-water widgets still show the stored water count.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AllWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun enablingAndDisablingSetsThePresenceFlag() {
        // LitelyAppWidgetProvider is left out here; its enable and disable, together with the
        // worker they schedule, are checked in LitelyAppWidgetProviderTest.
        val providers: List<AppWidgetProvider> =
            listOf(FastingSmallWidget(), FastingWaterWidget(), FastingWaterHalfWidget(), WaterSmallWidget(), WaterWidget())
        for (provider in providers) {
            provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
            // Each read uses the opposite of the expected value as its default, so a missing key
            // fails the assertion.
            assertEquals(provider.javaClass.simpleName, true, widgetPrefs().getBoolean("is_added_widget", false))
            provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
            assertEquals(provider.javaClass.simpleName, false, widgetPrefs().getBoolean("is_added_widget", true))
        }
    }

    @Test
    fun badFastingDataBreaksNoWidgetAndLeavesTheWater() {
        storeWater(4, 8, "cups")
        // Two bad inputs are tried: text that is not JSON, and JSON holding only a startTime.
        for (bad in listOf("not json", """{"startTime":"1"}""")) {
            widgetPrefs().edit().putString("litelyData", bad).commit()
            // These placements are not asserted on; the test fails only if placing them throws.
            place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
            place(FastingSmallWidget::class.java, R.layout.fasting_small_widget)
            place(WaterSmallWidget::class.java, R.layout.water_small_widget)
            place(WaterWidget::class.java, R.layout.litely_app_water_widget)
            assertEquals("4", place(FastingWaterWidget::class.java, R.layout.litely_app_fasting_water_widget).text(R.id.tv_water_value))
            assertEquals("4 cups", place(FastingWaterHalfWidget::class.java, R.layout.litely_app_fasting_water_half_widget).text(R.id.cm_water_half))
        }
    }
}
