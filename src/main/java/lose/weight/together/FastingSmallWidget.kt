/*
 * Renders a small home-screen widget showing the current fasting or eating window, using JSON the
 * app stores under the litelyData key in the home_widget SharedPreferences. onUpdate parses that
 * JSON and sets the fasting or eating look. It computes the elapsed share of the window as a whole
 * percent, snaps it to a few fixed steps and draws it as a ring bitmap, then pushes the
 * RemoteViews for each widget id. While fasting, a counting-up Chronometer runs; while eating, the
 * next fasting time appears as text, or a now-view once that time has passed, and with no stored
 * data a fixed eating placeholder is drawn. onEnabled and onDisabled record in
 * HomeWidgetPreferences whether the widget is placed.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.util.Date
import lose.weight.together.utils.WidgetUtils

/**
 * Implementation of App Widget functionality.
 */
class FastingSmallWidget: HomeWidgetProvider() {

    /**
     * Each id gets a freshly built RemoteViews from the same stored data, so every placed instance
     * of this widget shows the same state.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.fasting_small_widget).apply {
                val uri =
                    Uri.parse("https://www.fastingapp.example?jumpUrl=tracker&homeWidget")
                // Tapping the content area launches MainActivity through HomeWidgetLaunchIntent,
                // carrying the deep-link URI built above.
                setOnClickPendingIntent(
                    R.id.ll_fasting_content,
                    HomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        uri
                    )
                )
                // Null means the app has not written any state yet; the else branch then draws a
                // static placeholder.
                val litelyAppData = widgetData.getString("litelyData", null)
                if (litelyAppData != null) {
                    try {
                        // A missing key or a value of the wrong type makes one of the casts below
                        // throw; the catch logs it, and the views are still pushed with only the
                        // updates made before the failure.
                        val data = litelyAppData.fromJson<Map<String, Any>>()
                        var isFasting = data["fasting"] as Boolean
                        setImageViewResource(R.id.img_fasting_bg,  if (isFasting) R.drawable.widget_backgroud_fasting else R.drawable.widget_backgroud_eating)
                        setTextViewText(R.id.tv_fasting_small_title, context.getText(if (isFasting) R.string.fasting else R.string.eat_subtitle_start))
                        setViewVisibility(R.id.tv_fasting_small_title, View.VISIBLE)
                        // Fasting shows the running chronometer; eating hides it and shows the
                        // value, AM/PM and now-views instead, which the eating branch narrows
                        // further.
                        setViewVisibility(R.id.cm_fasting_time_small, if (isFasting) View.VISIBLE else View.GONE)
                        setViewVisibility(R.id.tv_fasting_small_value,  if (isFasting) View.GONE else View.VISIBLE)
                        setViewVisibility(R.id.tv_fasting_small_pm,  if (isFasting) View.GONE else View.VISIBLE)
                        setViewVisibility(R.id.tv_fasting_small_time_now,  if (isFasting) View.GONE else View.VISIBLE)
                        setViewVisibility(R.id.ll_fasting_time, View.VISIBLE)
                        setImageViewResource(R.id.img_fasting_small, if (isFasting) R.drawable.ic_fasting_small_white else R.drawable.ic_eating_small_white)
                        // Elapsed time is measured on the epoch clock, but the Chronometer base
                        // must be on the elapsedRealtime timeline, so both clocks are read.
                        var etn = SystemClock.elapsedRealtime()
                        val stm = (data["startTime"] as String).toLong()
                        // Timestamps arrive as decimal strings of epoch millis; the window ends at
                        // endTime while fasting and at nextFastingTime while eating.
                        val etm = (data[if (isFasting) "endTime" else "nextFastingTime"] as String ).toLong()
                        var dTime = etm - stm
                        var tm = Date().time
                        var alTime = tm - stm
                        // Share of the window elapsed, truncated to a whole percent; e.g. start 0,
                        // end 16 h, now 4 h gives 4/16*100 = 25.
                        var percentLong = (alTime.toDouble() / dTime * 100).toInt()
                        if (isFasting) {
                            // Fasting snap: 0–2 becomes 0, 3–7 becomes 7, 8–99 stays, 100 and over
                            // becomes 100, so a 5% fast draws as 7%; a negative value (now before
                            // start) falls into the first case.
                            if (percentLong <= 2) {
                                percentLong = 0
                            } else if (percentLong in 3..7) {
                                percentLong = 7
                            } else if (percentLong < 100) {

                            } else {
                                percentLong = 100
                            }

                            // setChronometerCountDown exists only from API 24; setting false keeps
                            // the view counting up.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                setChronometerCountDown(R.id.cm_fasting_time_small,false)
                            }
                            // Base is boot-clock now minus the elapsed fast, so the chronometer
                            // starts at the time already fasted (e.g. 2 h in) and keeps ticking
                            // without further widget updates.
                            setChronometer(R.id.cm_fasting_time_small, etn - alTime, "%tH:%tM:%tS", true);
                        } else {
                            // Eating snaps differently: 0–5 becomes 0, 6–10 becomes 10, 11–99
                            // stays, 100 and over becomes 100.
                            if (percentLong <= 5) {
                                percentLong = 0
                            } else if (percentLong in 6..10) {
                                percentLong = 10
                            } else if (percentLong < 100) {
                            } else {
                                percentLong = 100
                            }
                            // Negative while the next fast is still ahead; e.g. 30 minutes before
                            // nextFastingTime this is -1800000 ms.
                            var alTime = Date().time - etm
                            // true once the next fasting time has been reached
                            isFasting = alTime >= 0
                            // Once the next fast is due, only the now-view remains, and the time
                            // row and title are hidden.
                            setViewVisibility(R.id.tv_fasting_small_time_now, if (isFasting) View.VISIBLE else View.GONE)
                            setViewVisibility(R.id.ll_fasting_time,if (isFasting) View.GONE else View.VISIBLE)
                            setViewVisibility(R.id.tv_fasting_small_title, if (isFasting) View.GONE else View.VISIBLE)
                            if (!isFasting) {
                                // A time today shows as 12-hour hh:mm with the AM/PM marker in the
                                // second view; another day uses the WidgetUtils date-time string
                                // and blanks the marker.
                                if (WidgetUtils.isToday(etm)) {
                                    setTextViewText(R.id.tv_fasting_small_value, DateFormat.format("hh:mm", etm))
                                    setTextViewText(R.id.tv_fasting_small_pm, DateFormat.format("a", etm))
                                } else {
                                    setTextViewText(R.id.tv_fasting_small_value, WidgetUtils.getDateTimeString(etm))
                                    setTextViewText(R.id.tv_fasting_small_pm, "")
                                }
                            }
                        }
                        // The snapped percent becomes a 0–1 fraction for a ring bitmap 60 dp on
                        // each side.
                        setImageViewBitmap(
                            R.id.img_pb_fasting,
                            WidgetUtils.getProgressBitMap(
                                WidgetUtils.dpToPx(60f),
                                WidgetUtils.dpToPx(60f),
                                Color.parseColor("#33ffffff"),
                                percentLong / 100.0,
                                Color.parseColor("#ffffff"),
                                Color.parseColor("#ffffff")
                            )
                        )
                    } catch (e: Exception) {
                        print("====小部件异常：" + e)
                    }
                } else {
                    // Placeholder with no app data: eating look, fixed 18:00 text and an empty
                    // ring.
                    setImageViewResource(R.id.img_fasting_bg,  R.drawable.widget_backgroud_eating)
                    setViewVisibility(R.id.tv_fasting_small_title, View.VISIBLE)
                    setViewVisibility(R.id.cm_fasting_time_small, View.GONE)
                    setViewVisibility(R.id.tv_fasting_small_value,  View.VISIBLE)
                    setViewVisibility(R.id.tv_fasting_small_pm,  View.VISIBLE)
                    setViewVisibility(R.id.tv_fasting_small_time_now,  View.GONE)
                    setViewVisibility(R.id.ll_fasting_time, View.VISIBLE)
                    setImageViewResource(R.id.img_fasting_small, R.drawable.ic_eating_small_white)
                    setTextViewText(R.id.tv_fasting_small_value, "18:00")
                    setImageViewBitmap(
                        R.id.img_pb_fasting,
                        WidgetUtils.getProgressBitMap(
                            WidgetUtils.dpToPx(60f),
                            WidgetUtils.dpToPx(60f),
                            Color.parseColor("#33ffffff"),
                            0.0,
                            Color.parseColor("#ffffff"),
                            Color.parseColor("#ffffff")
                        )
                    )
                }
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Sets is_added_widget in HomeWidgetPreferences when the first instance is placed, and
     * onDisabled clears it when the last one is removed; with a null context nothing is written,
     * but super still runs.
     */
    override fun onEnabled(context: Context?) {
        context?.apply {
            val prefs: SharedPreferences? =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            prefs?.edit()?.apply {
                putBoolean("is_added_widget", true)
                apply()
            }
        }
        super.onEnabled(context)
    }

    override fun onDisabled(context: Context?) {
        context?.apply {
            val prefs: SharedPreferences? =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            prefs?.edit()?.apply {
                putBoolean("is_added_widget", false)
                apply()
            }
        }
        super.onDisabled(context)
    }

}
