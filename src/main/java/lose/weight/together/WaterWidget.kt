/*
 * Renders a home-screen widget that shows seven days of water-intake progress, read from the
 * shared preferences that HomeWidgetProvider passes to onUpdate. For each widget id,
 * updateAppWidget builds a fresh RemoteViews, wires its tap to open MainActivity, highlights the
 * weekday taken from the stored day timestamp, and fills each day's percentage and cup icon from a
 * JSON week record parsed with Gson. onEnabled and onDisabled keep an is_added_widget flag in the
 * same preferences file so that other code can tell whether any instance of the widget is on the
 * home screen.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.widget.RemoteViews
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.util.Calendar
import java.util.Date

/**
 * Implementation of App Widget functionality.
 */
class WaterWidget : HomeWidgetProvider() {
    private val TAG: String = "SampleAppWaterWidget"
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        Log.e(TAG, "新widget 更新了")
        // Each id gets the same views built from the same widgetData, so every instance of this
        // widget shows identical content.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
        }
    }

    override fun onEnabled(context: Context?) {
        // The flag is written before calling super, and apply() saves it asynchronously; it is set
        // to true when the first instance is added and reset in onDisabled when the last one is
        // removed.
        context?.getSharedPreferences("HomeWidgetPreferences",  Context.MODE_PRIVATE)?.edit()?.apply {
            putBoolean("is_added_widget", true)
            apply()
        }
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context?) {
        context?.getSharedPreferences("HomeWidgetPreferences",  Context.MODE_PRIVATE)?.edit()?.apply {
            putBoolean("is_added_widget", false)
            apply()
        }
        super.onDisabled(context)
    }


    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        widgetData: SharedPreferences,
    ) {
        // A new RemoteViews is built on every update, so any view that is not set below keeps its
        // value from the layout file rather than from an earlier update.
        val views = RemoteViews(context.packageName, R.layout.litely_app_water_widget)
        val uri =
            Uri.parse("https://www.weightapp.example?jumpUrl=drink&homeWidget")
        // A tap anywhere on rl_water opens MainActivity with the uri, whose jumpUrl=drink query
        // can be read by the app to choose a screen.
        views.setOnClickPendingIntent(
            R.id.rl_water,
            HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                uri
            )
        )


        // When this key is absent, the whole parse block is skipped and only the click handler and
        // the weekday highlight are applied.
        val drinkWeekDataString = widgetData.getString("drinkWeekData", null)

        //获取时间
        val belongDayState = widgetData.getLong("drinkBelongDay", Date().time)
        Log.e(TAG, "belongDay:$belongDayState")
        val belongDayCalendar = Calendar.getInstance()
        // drinkBelongDay is read as epoch milliseconds. When the key is absent it defaults to now,
        // so today is highlighted in the device's time zone.
        val belongDayDate = Date().apply {
            time = belongDayState
        }
        belongDayCalendar.time = belongDayDate
        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7); for example, a
        // timestamp falling on a Wednesday highlights img_bg_wed.
        setWeekDayNow(belongDayCalendar[Calendar.DAY_OF_WEEK], views)
        Log.e(TAG, drinkWeekDataString.toString())

        if (drinkWeekDataString != null) {
            try {
                val gson = Gson()
                val bean: DrinkDataBean = gson.fromJson(
                    drinkWeekDataString,
                    DrinkDataBean::class.java
                )
                // Entries are keyed by their index, where 0 is Sunday and 6 is Saturday, matching
                // the view ids below. If two entries share an index, the later one in the list
                // replaces the earlier one.
                val map: MutableMap<Int, DrinkDataBean.DrinkWeekData> = mutableMapOf()
                for (drinkData in bean.drinkData) {
                    map[drinkData.index] = drinkData
                }
                // A day that is missing from the map shows "0%" and the empty cup. A present day
                // shows its progress times 100, truncated toward zero: 0.5 gives "50%", 0.999
                // gives "99%", and 1.25 gives "125%".
                if (map.keys.contains(0)) {
                    views.setTextViewText(
                        R.id.tv_sun_value,
                        "${((map[0]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_sun, getWaterImg(map[0]))
                } else {
                    views.setTextViewText(R.id.tv_sun_value, "0%")
                    views.setImageViewResource(R.id.img_sun, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(1)) {
                    views.setTextViewText(
                        R.id.tv_mon_value,
                        "${((map[1]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_mon, getWaterImg(map[1]))
                } else {
                    views.setTextViewText(R.id.tv_mon_value, "0%")
                    views.setImageViewResource(R.id.img_mon, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(2)) {
                    views.setTextViewText(
                        R.id.tv_tue_value,
                        "${((map[2]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_tue, getWaterImg(map[2]))
                } else {
                    views.setTextViewText(R.id.tv_tue_value, "0%")
                    views.setImageViewResource(R.id.img_tue, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(3)) {
                    views.setTextViewText(
                        R.id.tv_wed_value,
                        "${((map[3]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_wed, getWaterImg(map[3]))
                } else {
                    views.setTextViewText(R.id.tv_wed_value, "0%")
                    views.setImageViewResource(R.id.img_wed, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(4)) {
                    views.setTextViewText(
                        R.id.tv_thu_value,
                        "${((map[4]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_thu, getWaterImg(map[4]))
                } else {
                    views.setTextViewText(R.id.tv_thu_value, "0%")
                    views.setImageViewResource(R.id.img_thu, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(5)) {
                    views.setTextViewText(
                        R.id.tv_fri_value,
                        "${((map[5]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_fri, getWaterImg(map[5]))
                } else {
                    views.setTextViewText(R.id.tv_fri_value, "0%")
                    views.setImageViewResource(R.id.img_fri, R.drawable.ic_widget_cup_none)
                }
                if (map.keys.contains(6)) {
                    views.setTextViewText(
                        R.id.tv_sat_value,
                        "${((map[6]?.progress ?: 0f) * 100).toInt()}%"
                    )
                    views.setImageViewResource(R.id.img_sat, getWaterImg(map[6]))
                } else {
                    views.setTextViewText(R.id.tv_sat_value, "0%")
                    views.setImageViewResource(R.id.img_sat, R.drawable.ic_widget_cup_none)
                }
            } catch (_: Exception) {
            }
        }


        // Nothing reaches the home screen until this call, so every view change must happen before
        // it.
        appWidgetManager.updateAppWidget(widgetId, views)

    }

    /**
     * Chooses the cup icon by thresholds: a progress of 1 or more shows the full cup, anything
     * between 0 and 1 shows the half cup, and null, 0 or negative values show the empty cup; for
     * example, 0.3 gives the half cup.
     */
    private fun getWaterImg(weekData: DrinkDataBean.DrinkWeekData?): Int {
        return if (weekData == null) {
            R.drawable.ic_widget_cup_none
        } else {
            if (weekData.progress >= 1) {
                R.drawable.ic_widget_cup_full
            } else if (weekData.progress > 0) R.drawable.ic_widget_cup_half else R.drawable.ic_widget_cup_none
        }
    }

    /**
     * All seven background views are set on every call, and only the one whose Calendar constant
     * equals weekDay gets the highlight drawable; this matters because each RemoteViews starts
     * fresh.
     */
    private fun setWeekDayNow(weekDay: Int, views: RemoteViews) {
        views.setImageViewResource(R.id.img_bg_sun, if (weekDay == Calendar.SUNDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_mon, if (weekDay == Calendar.MONDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_tue, if (weekDay == Calendar.TUESDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_wed, if (weekDay == Calendar.WEDNESDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_thu, if (weekDay == Calendar.THURSDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_fri, if (weekDay == Calendar.FRIDAY) R.drawable.widget_backgroud_water_week else -1)
        views.setImageViewResource(R.id.img_bg_sat, if (weekDay == Calendar.SATURDAY) R.drawable.widget_backgroud_water_week else -1)
    }

    data class DrinkDataBean(@SerializedName("drinkData") val drinkData: List<DrinkWeekData>) {
        data class DrinkWeekData(
            @SerializedName("index") val index: Int,
            @SerializedName("progress") val progress: Float
        )
    }
}
