/*
 * Fills a small water-intake widget from the currentCup, targetCup and drinkUnit preferences,
 * draws the fill as a bitmap from WidgetUtils, and opens MainActivity with a link on tap. Enabling
 * and disabling the widget toggle a shared flag.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import lose.weight.together.utils.WidgetUtils

class WaterSmallWidget : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // Preferences are reread for each widget id, so every instance shows the same values.
        for (widgetId in appWidgetIds) {
            val currentCup = widgetData.getInt("currentCup", 0)
            val targetCup = widgetData.getInt("targetCup", 0)
            val drinkUnit = widgetData.getString("drinkUnit", "")

            val views = RemoteViews(context.packageName, R.layout.water_small_widget).apply {
                // 打开APP
                val pendingIntent =
                    HomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        Uri.parse("https://www.widget-host.example?jumpUrl=drink&homeWidget")
                    )
                setOnClickPendingIntent(R.id.ll_water_content,pendingIntent)

                setTextViewText(R.id.tv_water_small_value, currentCup.toString())
                setTextViewText(R.id.tv_water_small_cup, drinkUnit.toString())
                setImageViewBitmap(
                    R.id.img_pb_water,
                    WidgetUtils.getProgressBitMap(WidgetUtils.dpToPx(60f),
                        WidgetUtils.dpToPx(60f),
                        Color.parseColor("#6AA9F8"),
                        currentCup/targetCup.toDouble(),
                        Color.parseColor("#FFFFFF"),
                        Color.parseColor("#FFFFFF")))

            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Writes the same is_added_widget key in HomeWidgetPreferences as LitelyAppWidgetProvider, so
     * the stored value reflects whichever provider was enabled or disabled last.
     */
    override fun onEnabled(context: Context?) {
        context?.getSharedPreferences(
            "HomeWidgetPreferences",
            Context.MODE_PRIVATE
        )
            ?.edit()?.apply {
                this.putBoolean("is_added_widget", true)
                this.apply()
            }
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context?) {
        context?.getSharedPreferences(
            "HomeWidgetPreferences",
            Context.MODE_PRIVATE
        )
            ?.edit()?.apply {
                this.putBoolean("is_added_widget", false)
                this.apply()
            }
        super.onDisabled(context)
    }
}
