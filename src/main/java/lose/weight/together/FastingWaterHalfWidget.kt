/*
 * Renders a two-part home-screen widget: one half shows the fasting or eating window and the other
 * the day's water intake, each with its own tap target into MainActivity. onUpdate passes every
 * widget id to updateAppWidget. That method reads the litelyData JSON plus currentCup, targetCup
 * and drinkUnit from the same SharedPreferences, fills one RemoteViews and pushes it. The fasting
 * half computes the elapsed share of the current window, snaps it to fixed steps, draws a
 * half-circle bitmap and picks a stage title from elapsed time, while renderWater draws the water
 * arc. onEnabled and onDisabled keep the is_added_widget flag, and startUpdateService hands a set
 * of values to WidgetService.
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
import es.antonborri.home_widget.HomeWidgetLaunchIntent
import es.antonborri.home_widget.HomeWidgetProvider
import java.util.Date
import lose.weight.together.utils.WidgetUtils

/**
 * Implementation of App Widget functionality.
 */
class FastingWaterHalfWidget : HomeWidgetProvider() {

    private val TAG = "FastingAppNewWidget"
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        Log.e(TAG, "新widget 更新了")
        appWidgetIds.forEach { widgetId ->
            updateAppWidget(
                context,
                appWidgetManager,
                widgetId,
                widgetData
            )
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->

        }
    }

    /**
     * Same preferences file and key as FastingSmallWidget, so both widget types write the shared
     * is_added_widget flag; a null context skips the write, but super still runs.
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

    /**
     * Builds the whole view tree for one widget id; the water half is rendered after the try
     * block, so a failure while reading fasting data does not stop it.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetData: SharedPreferences
    ) {
        val views = RemoteViews(
            context.packageName, R.layout.litely_app_fasting_water_half_widget
        ).apply {
            var uri =
                Uri.parse("https://www.fastingapp.example?jumpUrl=tracker&homeWidget")
            // Two separate tap areas, the fasting container and the water container, each get
            // their own launch intent with a different URI.
            setOnClickPendingIntent(
                R.id.rl_fasting_water_half_container,
                HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    uri
                )
            )

            // uri is reused for the second link. Each setOnClickPendingIntent call has already
            // received its own PendingIntent.
            uri =
                Uri.parse("https://www.fastingapp.example?jumpUrl=drink&homeWidget")
            setOnClickPendingIntent(
                R.id.rl_water_half_container,
                HomeWidgetLaunchIntent.getActivity(
                    context,
                    MainActivity::class.java,
                    uri
                )
            )

            // Same litelyData JSON that FastingSmallWidget reads; null means no state yet and
            // leads to the placeholder below.
            var litelyAppData = widgetData.getString("litelyData", null)
            if (litelyAppData != null) {
                try {
                    // A missing key, a wrong type or a non-numeric timestamp throws here or below;
                    // the catch logs it, leaving the fasting half partly updated.
                    val data = litelyAppData.fromJson<Map<String, Any>>()
                    var isFasting = data["fasting"] as Boolean
                    setImageViewResource(
                        R.id.img_fasting_half_state,
                        if (isFasting) R.drawable.ic_fasting_small else R.drawable.ic_eating_small
                    )
                    // setChronometerCountDown exists only from API 24; false keeps the chronometer
                    // counting up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        setChronometerCountDown(R.id.cm_fasting_half, false)
                    }
                    val etn = SystemClock.elapsedRealtime()
                    val stm = (data["startTime"] as String).toLong()
                    // Epoch-millis strings; the window ends at endTime while fasting and at
                    // nextFastingTime while eating.
                    val etm = (data[if (isFasting) "endTime" else "nextFastingTime"] as String).toLong()
                    val dTime = etm - stm
                    val tm = Date().time
                    val alTime = tm - stm
                    // Whole percent of the window elapsed; e.g. an eating window from 0 to 8 h, 6
                    // h in, gives 6/8*100 = 75.
                    var percentLong = (alTime.toDouble() / dTime * 100).toInt()
                    if (isFasting) {
                        // Snap: 0–2 becomes 0, 3–7 becomes 7, 8–99 stays, 100 and over becomes
                        // 100.
                        if (percentLong <= 2) {
                            percentLong = 0
                        } else if (percentLong in 3..7) {
                            percentLong = 7
                        } else if (percentLong < 100) {

                        } else {
                            percentLong = 100
                        }
                        // The base puts the chronometer at the elapsed fasting time so it ticks on
                        // its own; %s is where Chronometer places its time text.
                        setChronometer(R.id.cm_fasting_half, etn - alTime, "%s", true);
                        // Stage title from elapsed fasting millis against the WidgetUtils
                        // boundaries; each range starts one millisecond past the previous bound,
                        // so the ranges are contiguous and anything past FASTING_BURNING_DONE gets
                        // the last title.
                        val title = when {
                            alTime <= WidgetUtils.FASTING_BLOOD_UP_DONE -> {
                                context.getString(R.string.fasting_state_1_small)
                            }
                            alTime in (WidgetUtils.FASTING_BLOOD_UP_DONE + 1)..WidgetUtils.FASTING_BLOOD_DONE -> {
                                context.getString(R.string.fasting_state_2_small)
                            }
                            alTime in (WidgetUtils.FASTING_BLOOD_DONE + 1)..WidgetUtils.FASTING_BLOOD_AVG_DONE -> {
                                context.getString(R.string.fasting_state_3_small)
                            }
                            alTime in (WidgetUtils.FASTING_BLOOD_AVG_DONE + 1)..WidgetUtils.FASTING_BURNING_DONE -> {
                                context.getString(R.string.fasting_state_4)
                            }
                            else -> {
                                context.getString(R.string.fasting_state_5)
                            }
                        }
                        setTextViewText(R.id.tv_Fasting_half_state, title)
                    } else {
                        // Eating uses the same 0/7/100 snapping as fasting in this widget, unlike
                        // the small widget's 0/10/100 steps.
                        if (percentLong <= 2) {
                            percentLong = 0
                        } else if (percentLong in 3..7) {
                            percentLong = 7
                        } else if (percentLong < 100) {

                        } else {
                            percentLong = 100
                        }
                        // Counts up from the start of the eating window, using the same base rule
                        // as the fasting chronometer.
                        setChronometer(R.id.cm_fasting_half, etn - alTime, "%S", true);
                        // Before nextFastingTime, the title gives the coming start as hh:mm AM/PM
                        // when it falls today, or the WidgetUtils date-time string otherwise; once
                        // reached, a fixed resource string is shown.
                        val title = if (Date().time - etm < 0) {
                            "Start fasting at ${
                                if (WidgetUtils.isToday(etm)) DateFormat.format(
                                    "hh:mm a",
                                    etm
                                ) else WidgetUtils.getDateTimeString(etm)
                            }"
                        } else {
                            context.getText(R.string.eat_subtitle_newline)
                        }
                        setTextViewText(R.id.tv_Fasting_half_state, title)

                    }
                    // Half-circle bitmap of 130 × 63 dp; the track and arc colours switch with the
                    // fasting state, and the fraction is capped at 1.0.
                    setImageViewBitmap(
                        R.id.img_fasting_pb,
                        WidgetUtils.getHalfCircleProgressBitMap(
                            WidgetUtils.dpToPx(130f),
                            WidgetUtils.dpToPx(63f),
                            Color.parseColor(if (isFasting) "#F3F7F8" else "#3306C160"),
                            if (percentLong > 100) {
                                1.0
                            } else {
                                percentLong / 100.0
                            },
                            Color.parseColor(if (isFasting) "#F85C48" else "#06C160"),
                            Color.parseColor(if (isFasting) "#F85C48" else "#06C160"),
                        )
                    )
                } catch (e: Exception) {
                    print("====小部件异常：" + e)
                }
            } else {
                // No app data: eating icon, fixed 18:00 start text, hidden chronometer and an
                // empty arc.
                setImageViewResource(R.id.img_fasting_half_state, R.drawable.ic_eating_small)
                setTextViewText(R.id.tv_Fasting_half_state, "Start fasting at 18:00")
                setViewVisibility(R.id.cm_fasting_half, View.GONE)
                setImageViewBitmap(
                    R.id.img_fasting_pb,
                    WidgetUtils.getHalfCircleProgressBitMap(
                        WidgetUtils.dpToPx(130f),
                        WidgetUtils.dpToPx(63f),
                        Color.parseColor("#3306C160"),
                        0.0,
                        Color.parseColor("#02E36F"),
                        Color.parseColor("#02E36F")
                    )
                )
            }
            // Water values default to 0 cups, a target of 0 and an empty unit when the app has not
            // written them.
            val cup: Int = widgetData.getInt("currentCup", 0)
            val aim: Int = widgetData.getInt("targetCup", 0)
            val unit: String? = widgetData.getString("drinkUnit", "")
            renderWater(cup,aim,this,unit)
        }
        // Tell the AppWidgetManager to perform an update on the current app widget.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Writes the count and unit as text and draws an arc for cups drunk over target; e.g. 6 of 8
     * gives 0.75, and 10 of 8 exceeds 1 and draws a full arc. A target of 0 gives Infinity, and so
     * a full arc, when cups are above 0, or NaN when both are 0, which fails the > 1 test and is
     * passed on as is.
     */
    private fun renderWater(waterCurrent: Int,waterAim: Int,views: RemoteViews,unit: String?) {
        views.setTextViewText(R.id.cm_water_half, "$waterCurrent $unit")
        val per = waterCurrent / waterAim.toDouble()
        views.setImageViewBitmap(
            R.id.img_water_pb,
            if (per > 1) WidgetUtils.getHalfCircleProgressBitMap(
                WidgetUtils.dpToPx(130f),
                WidgetUtils.dpToPx(63f),
                Color.parseColor("#CFE4FF"),
                1.0,
                Color.parseColor("#2A84F6"),
                Color.parseColor("#2A84F6")
            ) else WidgetUtils.getHalfCircleProgressBitMap(
                WidgetUtils.dpToPx(130f),
                WidgetUtils.dpToPx(63f),
                Color.parseColor("#CFE4FF"),
                per,
                Color.parseColor("#2A84F6"),
                Color.parseColor("#2A84F6")
            )
        )
    }

    /**
     * Starts WidgetService with token, url, fh, imgUrl, imageBucket and fasting as intent extras
     * under keys of the same names.
     */
    private fun startUpdateService(
        context: Context,
        token: String,
        url: String,
        fh: String,
        imgUrl: String,
        imageBucket: String,
        fasting: Boolean
    ) {
        val intent = Intent(context, WidgetService::class.java)
        intent.putExtra("token", token)
        intent.putExtra("url", url)
        intent.putExtra("fh", fh)
        intent.putExtra("imgUrl", imgUrl)
        intent.putExtra("imageBucket", imageBucket)
        intent.putExtra("fasting", fasting)
        Log.d(TAG, "开始启动Service")
        context.startService(intent)
    }
}
