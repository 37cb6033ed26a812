/*
 * Drives a home-screen fasting widget from a JSON string that the Flutter side stores under
 * litelyData in the widget's SharedPreferences. On each update, the JSON's fasting flag chooses
 * between two layouts. The fasting layout has a running chronometer, a phase text and an icon. The
 * eating layout has a countdown to the next fast. With no JSON, a bare eating layout only opens
 * the app. After either filled layout is pushed, a stored token starts WidgetService with the
 * stored values. The first widget added sets a shared flag and schedules a unique periodic
 * BackupWorker; removing the last one clears the flag and cancels that work.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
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

import lose.weight.together.work.BackupWorker

class LitelyAppWidgetProvider : HomeWidgetProvider() {
    private val TAG = "LitelyAppWidget"

    /**
     * Fasting phase boundaries in milliseconds from the fast's start: 3, 9, 12 and 15 hours.
     * fastingView tests elapsed time against them in ascending order.
     */
    private val FASTING_BLOOD_UP_DONE = 60 * 60 * 1000 * 3
    private val FASTING_BLOOD_DONE = 60 * 60 * 1000 * 9
    private val FASTING_BLOOD_AVG_DONE = 60 * 60 * 1000 * 12
    private val FASTING_BURNING_DONE = 60 * 60 * 1000 * 15

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        Log.d(TAG, "Widget更新了==================>")
        appWidgetIds.forEach { widgetId ->
            val litelyData = widgetData.getString("litelyData", null)

            if (null != litelyData) {

                // A missing key, a wrong JSON type or a non-numeric timestamp throws inside the
                // casts and toLong calls below. The catch only prints it, so that widget keeps
                // whatever it last showed.
                try {
                    val map: Map<String, Any> = AppJsonUtils.fromJson(litelyData)
                    // fasting must be a JSON boolean; null or any other type fails the cast and
                    // lands in the catch.
                    var fastingOrEating = map["fasting"] as Boolean
                    if (fastingOrEating) {
                        fastingView (
                            context,
                            litelyData,
                            map,
                            widgetData,
                            appWidgetManager,
                            widgetId
                        )
                    }else{
                        eatView(
                            context,
                            map,
                            appWidgetManager,
                            widgetId,
                            widgetData
                        )
                    }
                } catch (e: Exception) {
                    System.out.print("====小部件异常：$e");
                }
            } else {
                initView( context,
                          appWidgetManager,
                          widgetId,
                          widgetData)
            }

        }
    }



    /**
     * Fallback when no JSON has been stored yet. It inflates the eating layout and only wires the
     * tap to open the app, leaving every text and visibility as the layout declares it.
     */
    private fun initView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int,
        widgetData: SharedPreferences?
    ) {
        val views = RemoteViews(context.packageName, R.layout.eat_app_widget).apply {
            val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse("https://www.widget-host.example?jumpUrl=tracker&homeWidget")
            )
            setOnClickPendingIntent(R.id.eat_ll_layout, pendingIntent)
        }
        appWidgetManager.updateAppWidget(widgetId, views)
    }


    /**
     * Renders the eating window from startTime to nextFastingTime, both epoch-millisecond strings,
     * then hands off to WidgetService with fasting=false.
     */
    private fun eatView( context: Context,map: Map< String, Any>, appWidgetManager: AppWidgetManager, widgetId: Int , widgetData: SharedPreferences) {
        val views = RemoteViews(context.packageName, R.layout.eat_app_widget).apply {
            // 打开APP
            val pendingIntent = HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse("https://www.widget-host.example?jumpUrl=tracker&homeWidget")
            )
            // 显示文字内容
            setViewVisibility(R.id.ll_layout, View.VISIBLE)
            // Unlike initView, the filled state shows the content block and hides the welcome
            // view.
            setViewVisibility(R.id.tv_welcome, View.GONE)
            setOnClickPendingIntent(R.id.eat_ll_layout, pendingIntent)
            val fastingStartTime = (map["startTime"] as String).toLong()
            val fastingEndTime = (map["nextFastingTime"] as String).toLong()
            val currentTimeStamp: Long = Date().time
            val differenceTime: Long = currentTimeStamp - fastingStartTime
            val totalTime: Long = fastingEndTime - fastingStartTime
            // Share of the eating window elapsed, truncated to a whole percent and then snapped: 0
            // to 5 shows empty, 6 to 10 shows 10, and 100 or more is capped. E.g. 30 minutes into
            // an 8-hour window gives 6.25, truncated to 6, shown as 10.
            var progress = (differenceTime.toDouble() / totalTime * 100).toInt()
            if (progress <= 5) {
                progress = 0
            } else if (progress in 6..10) {
                progress = 10
            } else if (progress >= 100) {
                progress = 100
            }
            setTextViewText(R.id.eat_tv_title, context.getString(R.string.eat_title))
            //把间歇时间开始前的 1小时也算进去
            val fastingContineTime: Long = Date().time + 1000 * 60 * 60 - fastingEndTime
            if (fastingContineTime >= 0) {
                if (fastingContineTime < 1000 * 60 * 60) {
                    setTextViewText(R.id.eat_tv_subtitle, context.getString(R.string.eat_subtitle2))
                } else {
                    setTextViewText(R.id.eat_tv_subtitle, context.getString(R.string.eat_subtitle))
                }
                setViewVisibility(R.id.tv_time, View.GONE)
            } else {
                setTextViewText(
                    R.id.eat_tv_subtitle,
                    context.getString(R.string.eat_subtitle_start)
                )
                setViewVisibility(R.id.tv_time, View.VISIBLE)
                // More than an hour away: show the clock time the next fast starts, formatted in
                // the device's time zone.
                setTextViewText(R.id.tv_time, DateFormat.format("HH:mm:ss", fastingEndTime))
            }
            setProgressBar(R.id.eat_progress_bar, 100, progress, false)
            appWidgetManager.updateAppWidget(widgetId, this)
        }
        // Only a stored token starts the service. The other four keys fall back to an empty string
        // when absent, and that default is what the !! below receive.
        val token: String? = widgetData.getString("token", null)
        val url: String? = widgetData.getString("url", "")
        val fh: String? = widgetData.getString("fh", "")
        val imgUrl: String? = widgetData.getString("imgUrl", "")
        val imageBucket: String? = widgetData.getString("image_bucket", "")
        if (token != null) {
            startUpdateService(
                context,
                token,
                url!!,
                fh!!,
                imgUrl!!,
                imageBucket!!,
                false
            )
        }
    }



    /**
     * Renders the fasting period from startTime to endTime (epoch-millisecond strings), then
     * starts WidgetService with fasting=true.
     */
    private fun fastingView(
        context: Context,
        jsonData: String,
        data: Map<String, Any>,
        widgetData: SharedPreferences,
        appWidgetManager: AppWidgetManager,
        widgetId: Int
    ) {
        val pendingIntent =
            HomeWidgetLaunchIntent.getActivity(
                context,
                MainActivity::class.java,
                Uri.parse("https://www.widget-host.example?jumpUrl=tracker&homeWidget")
            )
        val views = RemoteViews(context.packageName, R.layout.litely_app_widget).apply {
            // 打开APP
            setOnClickPendingIntent(R.id.ll_layout, pendingIntent)

            Log.d(TAG, "timestamp:$jsonData")
            val elapsedTime = SystemClock.elapsedRealtime()

            val fastingStartTime = (data["startTime"] as String).toLong()
            val fastingEndTime = (data["endTime"] as String).toLong()
            val totalTime: Long = fastingEndTime - fastingStartTime
            val currentTimeStamp: Long = Date().time
            val time: Long = currentTimeStamp - fastingStartTime
            // setChronometerCountDown exists only from API 24; passing false keeps the chronometer
            // counting up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setChronometerCountDown(R.id.appwidget_text, false)
            }
            // A chronometer base lives on the elapsedRealtime clock, so the wall-clock time
            // already fasted is subtracted from it, and the display counts up from the fast's
            // start. E.g. 2 hours in, the base is elapsedRealtime minus 7,200,000 and the first
            // value shown is two hours.
            setChronometer(
                R.id.appwidget_text,
                elapsedTime - time,
                "%tH:%tM:%tS",
                true
            )
            // Progress snaps differently here: 0 to 2 shows empty, 3 to 7 shows 7, and 100 or more
            // is capped. E.g. 1 hour into a 16-hour fast gives 6.25, truncated to 6, shown as 7.
            var progress = (time.toDouble() / totalTime * 100).toInt()
            if (progress <= 2) {
                progress = 0
            } else if (progress in 3..7) {
                progress = 7
            } else if (progress >= 100) {
                progress = 100
            }
            setTextViewText(R.id.tv_title, context.getString(R.string.fasting_title))
            // Phase by elapsed milliseconds: up to 3h is state 1, through 9h state 2, through 12h
            // state 3, through 15h state 4, and beyond that state 5. Each range starts one past
            // the previous bound, so the chain has no gaps. A start time in the future (negative
            // time) falls into state 1. E.g. 10 hours in lands in the 9h-to-12h branch.
            if (time <= FASTING_BLOOD_UP_DONE) {
                setTextViewText(R.id.tv_state, context.getString(R.string.fasting_state_1))
                setImageViewResource(R.id.iv_img, R.drawable.ic_blood_sugar_up)
            } else if (time in (FASTING_BLOOD_UP_DONE + 1)..FASTING_BLOOD_DONE) {
                setTextViewText(R.id.tv_state, context.getString(R.string.fasting_state_2))
                setImageViewResource(R.id.iv_img, R.drawable.ic_blood_sugar_down)
            } else if (time in (FASTING_BLOOD_DONE + 1)..FASTING_BLOOD_AVG_DONE) {
                setTextViewText(R.id.tv_state, context.getString(R.string.fasting_state_3))
                setImageViewResource(R.id.iv_img, R.drawable.ic_blood_sugar_avg)
            } else if (time in (FASTING_BLOOD_AVG_DONE + 1)..FASTING_BURNING_DONE) {
                setTextViewText(R.id.tv_state, context.getString(R.string.fasting_state_4))
                setImageViewResource(R.id.iv_img, R.drawable.ic_burning)
            } else {
                setTextViewText(R.id.tv_state, context.getString(R.string.fasting_state_5))
                setImageViewResource(R.id.iv_img, R.drawable.ic_liver)
            }
            setProgressBar(R.id.progress_bar, 100, progress, false)
            appWidgetManager.updateAppWidget(widgetId, this)
        }
        val token: String? = widgetData.getString("token", null)
        val url: String? = widgetData.getString("url", "")
        val fh: String? = widgetData.getString("fh", "")
        val imgUrl: String? = widgetData.getString("imgUrl", "")
        val imageBucket: String? = widgetData.getString("image_bucket", "")
        if (token != null) {
            startUpdateService(
                context,
                token,
                url!!,
                fh!!,
                imgUrl!!,
                imageBucket!!,
                true
            )
        }
    }



    /**
     * The superclass's broadcast handling calls the callbacks such as onUpdate; afterwards the
     * intent's data URI is logged.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        Log.d(TAG, "onReceive:${intent?.data}")
    }

    /**
     * Schedules BackupWorker every 15 minutes under a unique name, with its first run after 15
     * minutes. KEEP leaves an already scheduled instance untouched, so repeated calls do not
     * restart its timer. A null context does nothing.
     */
    private fun startRunWork(context: Context?) {
        Log.d(TAG, "开始启动work")
        if (context != null) {
            val backupWorkRequest = PeriodicWorkRequest
                .Builder(
                    BackupWorker::class.java,
                    15, TimeUnit.MINUTES
                )
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(BackupWorker.WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP, backupWorkRequest)
        }
    }

    override fun peekService(myContext: Context?, service: Intent?): IBinder {
        Log.d(TAG, "peekService:")
        return super.peekService(myContext, service)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(
            context,
            appWidgetManager,
            appWidgetId,
            newOptions
        )
        Log.d(TAG, "onAppWidgetOptionsChanged:")
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        Log.d(TAG, "onDeleted:")
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Runs when the first instance of this widget is placed: it records the shared is_added_widget
     * flag and then starts the periodic work.
     */
    override fun onEnabled(context: Context?) {
        Log.d(TAG, "onEnabled:")

        context!!.getSharedPreferences(
            "HomeWidgetPreferences",
            Context.MODE_PRIVATE
        )
            .edit().apply {
                this.putBoolean("is_added_widget", true)
                this.apply()
            }
        startRunWork(context)
        super.onEnabled(context)

    }

    /**
     * Runs when the last instance is removed: it clears the flag and cancels the unique work
     * started in startRunWork. With a null context, only the superclass call happens.
     */
    override fun onDisabled(context: Context?) {
        Log.d(TAG, "onDisabled:")
        if (context != null) {

            context.getSharedPreferences(
                "HomeWidgetPreferences",
                Context.MODE_PRIVATE
            )
                .edit().apply {
                    this.putBoolean("is_added_widget", false)
                    this.apply()
                }
            WorkManager.getInstance(context)
                .cancelUniqueWork(BackupWorker.WORK_NAME)
        }
        super.onDisabled(context)
    }

    override fun onRestored(
        context: Context?,
        oldWidgetIds: IntArray?, newWidgetIds: IntArray?
    ) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        Log.d(TAG, "onRestored:")
    }

    /**
     * Packs the stored values, plus which of the two views was shown, into extras for
     * WidgetService.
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
        val intent = Intent(context, WidgetService::class.java).apply {
            putExtra("token", token)
            putExtra("url", url)
            putExtra("fh", fh)
            putExtra("imgUrl", imgUrl)
            putExtra("imageBucket", imageBucket)
            putExtra("fasting", fasting)
        }
        Log.d(TAG, "开始启动Service")
        // From Android 8 a widget update arrives with the app in the background, where only a
        // foreground service may be started; WidgetService then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
