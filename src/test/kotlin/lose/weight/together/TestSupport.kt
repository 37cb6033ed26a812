package lose.weight.together

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

/**
 * The launcher's part that Robolectric leaves out: an update sent to a provider's component reaches
 * each of that provider's placed widgets, as on a device.
 */
@Implements(AppWidgetManager::class)
class LauncherShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        updateAppWidget(getAppWidgetIds(provider), views)
    }
}

const val HOUR = 3_600_000L

/** The preferences the Flutter side fills. */
fun widgetPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

/** litelyData as the Flutter side writes it, with times relative to now. */
fun litelyData(fasting: Boolean, startIn: Long, endIn: Long): String {
    val now = System.currentTimeMillis()
    return """{"fasting":$fasting,"startTime":"${now + startIn}","endTime":"${now + endIn}","nextFastingTime":"${now + endIn}"}"""
}

/**
 * What a device has before any widget is placed: a clock at the real time (Robolectric's starts in
 * 1970, and framework code reads it) and WorkManager started as the merged manifest would start it.
 */
fun startHost() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
}

/** Places a widget of this provider as a launcher does, and returns the view it shows. */
fun place(provider: Class<out AppWidgetProvider>, layout: Int): View {
    startHost()
    val launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
    return launcher.getViewFor(launcher.createWidget(provider, layout))
}

/** Stores litelyData as the Flutter side writes it, with times relative to now. */
fun storeFasting(fasting: Boolean, startIn: Long, endIn: Long) =
    widgetPrefs().edit().putString("litelyData", litelyData(fasting, startIn, endIn)).commit()

/** A time from the stored litelyData. */
fun storedTime(key: String) = (AppJsonUtils.fromJson(widgetPrefs().getString("litelyData", null))[key] as String).toLong()

fun storeWater(cups: Int, target: Int, unit: String) =
    widgetPrefs().edit().putInt("currentCup", cups).putInt("targetCup", target).putString("drinkUnit", unit).commit()

fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** Places a widget after the Flutter side stored this litelyData. */
fun placeWith(provider: Class<out AppWidgetProvider>, layout: Int, fasting: Boolean, startIn: Long, endIn: Long): View {
    storeFasting(fasting, startIn, endIn)
    return place(provider, layout)
}

/** Taps a click target as the launcher does; returns the URI MainActivity is started with. */
fun View.tap(id: Int): String {
    findViewById<View>(id)!!.performClick()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    return intent.dataString!!
}

fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
/** How long the chronometer with this id has counted, by the host's clock. */
fun View.counted(id: Int) = SystemClock.elapsedRealtime() - findViewById<Chronometer>(id)!!.base
fun View.imageRes(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId

/** Runs the main looper until the condition holds, for work that ends on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(condition())
}
