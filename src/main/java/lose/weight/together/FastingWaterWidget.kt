/*
 * Draws a home-screen widget that shows either a fasting or an eating window next to a
 * water-intake progress ring. The home_widget plugin calls onUpdate with its SharedPreferences,
 * and updateAppWidget builds one RemoteViews per widget id from the JSON under "litelyData" and
 * the cup counts. The "fasting" flag in that JSON chooses renderFasting or renderEating, and
 * renderWater always runs afterwards. onEnabled and onDisabled keep an "is_added_widget" flag in
 * sync with whether any instance exists. Two helpers, one that schedules BackupWorker and one that
 * starts WidgetService, are not called from this class.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider

import java.util.Date
import java.util.concurrent.TimeUnit

import lose.weight.together.utils.WidgetUtils
import lose.weight.together.work.BackupWorker

/**
 * HomeWidgetProvider passes each update the plugin's SharedPreferences, so the class reads its
 * state from there and keeps no fields of its own apart from the log tag.
 */
class FastingWaterWidget : HomeWidgetProvider() {

    private val TAG = "AppNewWidget"

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        Log.e(TAG, "新widget 更新了")
        appWidgetIds.forEach { widgetId ->
            updateAppWidget(context, appWidgetManager, widgetId, widgetData)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
        }
    }

    /**
     * Android calls this when the first instance of this widget is placed, so the flag turns true
     * once and stays true while any instance remains.
     */
    override fun onEnabled(context: Context?) {
        context?.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)?.edit()?.apply {
            putBoolean("is_added_widget", true)
            apply()                                     // Async write
        }
        super.onEnabled(context)
    }

    /**
     * Android calls this only after the last instance is removed, which clears the flag written in
     * onEnabled.
     */
    override fun onDisabled(context: Context?) {
        context?.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)?.edit()?.apply {
            putBoolean("is_added_widget", false)
            apply()     // Async write
        }
        super.onDisabled(context)
    }

    /**
     * Renders the fasting state: the elapsed time counts up from startTime, and the ring fills as
     * now moves from startTime toward endTime. Both timestamps are epoch milliseconds stored as
     * strings, so a missing key or a non-numeric value throws, and updateAppWidget catches it.
     */
    private fun renderFasting(
        context: Context,
        jsonData: String,
        data: Map<String, Any>,
        widgetData: SharedPreferences,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        views: RemoteViews
    ) {
        // The chronometer base uses the elapsed-realtime clock, while the fasting times use
        // wall-clock millis, so the two are bridged through fastingDone.
        val baseTime = SystemClock.elapsedRealtime()

        val startTimeTs = (data["startTime"] as String).toLong()
        val endTimeTs = (data["endTime"] as String).toLong()

        val fastingTotal = endTimeTs - startTimeTs
        val fastingDone = Date().time - startTimeTs

        // Integer percent of the planned window already fasted. For example, a 16-hour window with
        // 4 hours done gives 4/16*100 = 25.
        var liftPercent = ((fastingDone.toDouble() / fastingTotal) * 100).toInt()

        // Small values are snapped so the ring looks either empty or clearly started. 0–2 and
        // negatives become 0, 3–7 become 7, and anything past the end is capped at 100. For
        // example, 5 becomes 7.
        liftPercent = when {
            liftPercent <= 2 -> 0
            liftPercent in 3..7 -> 7
            liftPercent >= 100 -> 100
            else -> liftPercent
        }
        // The layout is shared with the eating state, so every view's visibility is set explicitly
        // to undo whatever the previous render left behind.
        views.setViewVisibility(R.id.tv_fasting_title, View.VISIBLE)
        views.setViewVisibility(R.id.cm_fasting_time, View.VISIBLE)
        views.setViewVisibility(R.id.tv_can_eating, View.GONE)

        views.setViewVisibility(R.id.tv_fasting_at_value, View.GONE)
        views.setViewVisibility(R.id.tv_fasting_at_pm, View.GONE)

        views.setTextColor(R.id.tv_fasting_title, context.resources.getColor(R.color.widgetFasting))

        views.setTextViewText(R.id.tv_fasting_title, context.getString(R.string.fast_subtitle_start))

        // The count-down setter exists only from API 24. Setting it to false keeps the chronometer
        // counting up rather than down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            views.setChronometerCountDown(R.id.cm_fasting_time, false)
        }
        // Chronometer base placed at the fasting start so it counts up the elapsed fasting time
        val fastingBaseTime = baseTime - fastingDone

        views.setImageViewResource(R.id.img_fasting_state, R.drawable.ic_fasting_small)
        // Passing true starts the chronometer ticking on the launcher side, so the time advances
        // between widget updates without redrawing.
        views.setChronometer(R.id.cm_fasting_time, fastingBaseTime, "%tH:%tM:%tS", true)
        views.setTextColor(R.id.cm_fasting_time, context.resources.getColor(R.color.widgetFasting))

        // The ring is drawn into a bitmap because RemoteViews cannot host a custom view. The
        // fraction is liftPercent scaled to 0..1.
        views.setImageViewBitmap(
            R.id.pb_fasting, WidgetUtils.getProgressBitMap(
                WidgetUtils.dpToPx(60F), WidgetUtils.dpToPx(60F),
                Color.parseColor("#33F86148"), (liftPercent / 100.0),
                Color.parseColor("#F86148"), Color.parseColor("#F86148")
            )
        )
    }

    /**
     * Registers BackupWorker as unique periodic work. KEEP leaves an already-scheduled request
     * under the same name untouched. Fifteen minutes is WorkManager's minimum period, and the
     * first run is also delayed by that amount.
     */
    private fun startRunWork(context: Context?) {
        context?.let {
            val backupWorkRequest = PeriodicWorkRequest.Builder(
                BackupWorker::class.java,
                15, TimeUnit.MINUTES
            )
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(it)
                .enqueueUniquePeriodicWork(
                    BackupWorker.WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    backupWorkRequest
                )
        }
    }

    /**
     * Renders the eating state between startTime and nextFastingTime, both epoch-millisecond
     * strings. It shows either a prompt once the next fast is due or the time the next fast
     * starts.
     */
    private fun renderEating(
        context: Context,
        data: Map<String, Any>,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        widgetData: SharedPreferences,
        views: RemoteViews
    ) {
        val startTimeTs = (data["startTime"] as String).toLong()
        val endTimeTs = (data["nextFastingTime"] as String).toLong()

        val fastingTotal = endTimeTs - startTimeTs
        val fastingDone = Date().time - startTimeTs

        // Example: with an 8-hour window from 12:00 to 20:00 and the time now 12:30, the result is
        // 6.25, truncated to 6.
        var eatProgressNum = (fastingDone.toDouble() / fastingTotal * 100).toInt()

        // Snaps the same way as the fasting ring but with wider bands. 0–5 becomes 0, 6–10 becomes
        // 10 (so 6 becomes 10), and values past the end are capped at 100.
        eatProgressNum = when {
            eatProgressNum <= 5 -> 0
            eatProgressNum in 6..10 -> 10
            eatProgressNum >= 100 -> 100
            else -> eatProgressNum
        }
        // True once the current time has reached nextFastingTime, including exactly at it.
        val canFast = if (Date().time - endTimeTs < 0) {
            false
        } else {
            true
        }
        views.setViewVisibility(R.id.cm_fasting_time, View.GONE)
        views.setImageViewResource(R.id.img_fasting_state, R.drawable.ic_eating_small)
        // When the next fast is due, only the tv_can_eating text is shown. Otherwise the title
        // plus the start time of the next fast are shown.
        if (canFast) {
            views.setViewVisibility(R.id.tv_fasting_title, View.GONE)
            views.setViewVisibility(R.id.tv_fasting_at_pm, View.GONE)
            views.setViewVisibility(R.id.tv_fasting_at_value, View.GONE)

            views.setViewVisibility(R.id.tv_can_eating, View.VISIBLE)
            views.setTextViewText(R.id.tv_can_eating, context.getString(R.string.eat_subtitle))
        } else {
            views.setViewVisibility(R.id.tv_fasting_title, View.VISIBLE)

            views.setViewVisibility(R.id.tv_can_eating, View.GONE)
            views.setViewVisibility(R.id.tv_fasting_at_value, View.VISIBLE)
            views.setViewVisibility(R.id.tv_fasting_at_pm, View.VISIBLE)

            views.setTextViewText(R.id.tv_fasting_title, context.getString(R.string.eat_subtitle_start))

            views.setTextColor(R.id.tv_fasting_title, context.resources.getColor(R.color.widgetEating))
            views.setTextColor(R.id.cm_fasting_time, context.resources.getColor(R.color.widgetEating))

            // When the fast starts today, the layout shows a 12-hour clock time with a separate
            // AM/PM marker. Otherwise WidgetUtils formats the full value and the marker is
            // blanked.
            if (WidgetUtils.isToday(endTimeTs)) {
                views.setTextViewText(
                    R.id.tv_fasting_at_value,
                    DateFormat.format("hh:mm", endTimeTs)
                )
                views.setTextViewText(
                    R.id.tv_fasting_at_pm,
                    DateFormat.format("a", endTimeTs)
                )
            } else {
                views.setTextViewText(
                    R.id.tv_fasting_at_value, WidgetUtils.getDateTimeString(endTimeTs)
                )
                views.setTextViewText(
                    R.id.tv_fasting_at_pm, ""
                )
            }
        }
        views.setImageViewBitmap(
            R.id.pb_fasting, WidgetUtils.getProgressBitMap(
                WidgetUtils.dpToPx(60F), WidgetUtils.dpToPx(60F),
                Color.parseColor("#3306C160"), (eatProgressNum / 100.0),
                Color.parseColor("#06C160"), Color.parseColor("#06C160")
            )
        )

    }

    /**
     * Builds the full view tree for one widget id and pushes it. The click targets, the
     * fasting/eating section and the water section are all set on a fresh RemoteViews each time,
     * so nothing carries over from the last update.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        widgetData: SharedPreferences
    ) {
        val views = RemoteViews(context.packageName, R.layout.litely_app_fasting_water_widget)

        // Both click targets open MainActivity and differ only in the jumpUrl query value, which
        // selects the screen. The whole container uses one value, and the water area uses the
        // other.
        val backgroundIntent = HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java,
            Uri.parse("https://www.app.example?jumpUrl=tracker&homeWidget")
        )
        views.setOnClickPendingIntent(R.id.rl_fasting_water_container, backgroundIntent)

        val waterIntent = HomeWidgetLaunchIntent.getActivity(
            context,
            MainActivity::class.java,
            Uri.parse("https://www.app.example?jumpUrl=drink&homeWidget")
        )
        views.setOnClickPendingIntent(R.id.rl_water_container, waterIntent)

        // The JSON is written by the app side of the plugin. Without it, the default eating layout
        // below is shown.
        val json: String? = widgetData.getString("litelyData", null)
        if (json != null) {
            try {
                // Any parse failure, missing key or wrong type inside this block is caught. The
                // water section and the final push still run, so the widget updates with only the
                // views set before the failure.
                val data = AppJsonUtils.fromJson(json)

                if (data["fasting"] as Boolean) {
                    renderFasting(context, json, data, widgetData, appWidgetManager, widgetId, views)
                } else {
                    renderEating(context, data, appWidgetManager, widgetId, widgetData, views)
                }

            } catch (e: Exception) {
                System.out.print("====小部件异常：$e")
            }
        } else {
            // Default state with no data: the eating layout with a fixed "18:00" start, no AM/PM
            // marker and an empty ring.
            views.setViewVisibility(R.id.cm_fasting_time, View.GONE)
            views.setImageViewResource(R.id.img_fasting_state, R.drawable.ic_eating_small)

            views.setViewVisibility(R.id.tv_fasting_title, View.VISIBLE)
            views.setViewVisibility(R.id.tv_can_eating, View.GONE)
            views.setViewVisibility(R.id.tv_fasting_at_value, View.VISIBLE)
            views.setViewVisibility(R.id.tv_fasting_at_pm, View.VISIBLE)

            views.setTextViewText(R.id.tv_fasting_title, context.getString(R.string.eat_subtitle_start))
            views.setTextViewText(R.id.tv_fasting_at_value, "18:00")

            views.setTextColor(R.id.tv_fasting_title, context.resources.getColor(R.color.widgetEating))
            views.setTextColor(R.id.cm_fasting_time, context.resources.getColor(R.color.widgetEating))

            views.setTextViewText(R.id.tv_fasting_at_pm, "")

            views.setImageViewBitmap(
                R.id.pb_fasting, WidgetUtils.getProgressBitMap(
                    WidgetUtils.dpToPx(60F), WidgetUtils.dpToPx(60F),
                    Color.parseColor("#3306C160"), (0.0),
                    Color.parseColor("#02E36F"), Color.parseColor("#02E36F")
                )
            )
        }


        // A missing count defaults to 0 and a missing unit to the empty string.
        val waterCup = widgetData.getInt("currentCup", 0)
        val waterAim = widgetData.getInt("targetCup", 0)
        val waterUnit = widgetData.getString("drinkUnit", "")
        renderWater(waterCup, waterAim, views, waterUnit)

        // 告诉 Launcher 更新这个 Widget
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * Shows the current cup count and unit. The ring fraction is waterCur / waterAim, so 3 of 8
     * cups gives 0.375.
     */
    private fun renderWater(
        waterCur: Int,
        waterAim: Int,
        views: RemoteViews, waterUnit: String?
    ) {
        views.setTextViewText(R.id.tv_water_value, waterCur.toString())

        views.setTextViewText(R.id.tv_water_cup, waterUnit.toString())

        views.setImageViewBitmap(
            R.id.pb_water, WidgetUtils.getProgressBitMap(
                WidgetUtils.dpToPx(60F), WidgetUtils.dpToPx(60F),
                Color.parseColor("#CFE4FF"), (waterCur.toDouble() / waterAim),
                Color.parseColor("#2A84F6"), Color.parseColor("#2A84F6")
            )
        )
    }

    // 启动服务
    private fun startUpdateService(
        context: Context,
        token: String,
        url: String,
        fh: String,
        imgUrl: String,
        imageBucket: String,
        isFasting: Boolean
    ) {
        // Passes the caller's credentials and endpoints to WidgetService as extras. The fasting
        // flag is stored under the same "fasting" key that the JSON uses.
        val intent = Intent(context, WidgetService::class.java).apply {
            putExtra("token", token)
            putExtra("url", url)
            putExtra("fh", fh)
            putExtra("imgUrl", imgUrl)
            putExtra("imageBucket", imageBucket)
            putExtra("fasting", isFasting)
        }

        Log.d(TAG, "开始启动Service")
        context.startService(intent)  // 使用startService
    }
}
