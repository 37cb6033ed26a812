/*
 * Drives the six widget providers through the steps an Android device takes, printing what each
 * widget shows and saving each one as a PNG under target/example. run() performs named steps in
 * order. It loads the preferences from a JSON file, places and taps every widget, runs the last
 * service those placements started, and then lets the scheduled BackupWorker run. The later steps
 * redraw the widget whose id the Launcher step recorded. step() catches each failure so the
 * remaining steps still run, and the final assertion reports them all together. show() and
 * settle() both rely on describe()'s text rendering of the visible views.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import lose.weight.together.work.BackupWorker
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app in its host, Robolectric, doing only the host's part: Android creates the
 * application, the Flutter side writes HomeWidgetPreferences from the JSON file named by
 * -Dexample.data, the launcher places, shows, draws and taps the six widgets, Android runs the
 * WidgetService the fasting widget starts, and WorkManager runs the BackupWorker it scheduled.
 * Started by example/run.sh (see the README); not part of the test set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LauncherShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the shadow is looked up on every use; with LauncherShadow configured, shadowOf
     * returns that shadow class's instance.
     */
    private val launcher get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Resolved against the working directory and created when the instance is constructed, before
     * run() starts.
     */
    private val out = File("target/example").apply { mkdirs() }
    /**
     * Filled by step() with "name: exception" for each step that threw, and checked once at the
     * end of run().
     */
    private val failures = mutableListOf<String>()

    /** Each widget with its initial layout and size in dp, as its res/xml provider file gives. */
    private val widgets = listOf(
        Triple(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget, 250 to 110),
        Triple(FastingSmallWidget::class.java, R.layout.fasting_small_widget, 110 to 110),
        Triple(FastingWaterWidget::class.java, R.layout.litely_app_fasting_water_widget, 250 to 110),
        Triple(FastingWaterHalfWidget::class.java, R.layout.litely_app_fasting_water_half_widget, 250 to 110),
        Triple(WaterSmallWidget::class.java, R.layout.water_small_widget, 110 to 110),
        Triple(WaterWidget::class.java, R.layout.litely_app_water_widget, 250 to 110),
    )

    /**
     * If the Launcher step throws before LitelyAppWidgetProvider is placed, fastingWidget stays 0
     * for the later steps.
     */
    @Test
    fun run() {
        step("Android") { println("application: ${app.javaClass.name}") }
        // Falls back to example/sample.json when the system property is not set.
        step("Flutter side") { writePrefs(File(System.getProperty("example.data", "example/sample.json"))) }
        var fastingWidget = 0
        step("Launcher") {
            startHost()
            widgets.forEachIndexed { index, (provider, layout, size) ->
                // Robolectric sends the enable broadcast for the first widget placed only.
                if (index > 0) provider.getDeclaredConstructor().newInstance().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
                // Creates a new widget id bound to this provider and layout, so the provider's
                // update runs against it.
                val id = launcher.createWidget(provider, layout)
                // Only this provider's id is kept, and the WidgetService and BackupWorker steps
                // redraw that widget after they run.
                if (provider == LitelyAppWidgetProvider::class.java) fastingWidget = id
                show(id, provider.simpleName, size)
                tap(launcher.getViewFor(id))
            }
            // The enable broadcasts above set this flag, as AllWidgetsTest checks for each
            // provider.
            println("is_added_widget: ${widgetPrefs().all["is_added_widget"]}")
        }
        step("WidgetService") {
            // Pops started-service intents until the queue returns null and keeps only the last,
            // so if several services were started only the last intent is run.
            val intent = generateSequence { shadowOf(app).nextStartedService }.lastOrNull()
            if (intent == null) {
                println("no service started (no token stored)")
            } else {
                // Creates the service and delivers one start command with flags 0 and start id 1,
                // as Android would after startService.
                val service = Robolectric.buildService(WidgetService::class.java, intent).create().startCommand(0, 1).get()
                // The service may update the widget from other threads, so this waits for the
                // drawn output to stop changing before reading it.
                settle(launcher.getViewFor(fastingWidget))
                // "android.text" is the notification's text extra, and it prints null when no
                // foreground notification was posted.
                println("notification: ${shadowOf(service).lastForegroundNotification?.extras?.getCharSequence("android.text")}")
                println("stopped itself: ${shadowOf(service).isStoppedBySelf}")
                show(fastingWidget, "LitelyAppWidgetProvider-after-service", 250 to 110)
            }
        }
        step("BackupWorker") {
            // single() throws unless exactly one record exists under the unique name; step()
            // records that as a failure.
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BackupWorker.WORK_NAME).get().single()
            println("scheduled: ${work.id} ${work.state}")
            // The test driver is non-null only after WorkManager was initialised for testing,
            // which startHost() does in the Launcher step; marking the delay met lets the periodic
            // work run now.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
            settle(launcher.getViewFor(fastingWidget))
            println("after run: ${WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state}")
            show(fastingWidget, "LitelyAppWidgetProvider-after-worker", 250 to 110)
        }
        assertTrue("steps that threw: $failures", failures.isEmpty())
    }

    /**
     * Catches Throwable, assertion errors included, so a failing step is logged with its stack
     * trace and later steps still run.
     */
    private fun step(name: String, block: () -> Unit) {
        println("\n== $name")
        try {
            block()
        } catch (e: Throwable) {
            failures += "$name: $e"
            e.printStackTrace(System.out)
        }
    }

    /** Writes the preferences as the Flutter side does; "+/-ms" times become now plus that. */
    private fun writePrefs(file: File) {
        println("data: ${file.path}")
        // A leading sign means an offset from now, so "-3600000" becomes one hour ago; any other
        // text is taken as epoch milliseconds.
        fun absolute(text: String) = if (text[0] == '+' || text[0] == '-') System.currentTimeMillis() + text.toLong() else text.toLong()
        val editor = widgetPrefs().edit()
        // Each top-level key of the JSON object becomes one preference, typed by the branches
        // below.
        for ((key, value) in JsonParser.parseString(file.readText()).asJsonObject.entrySet()) {
            when {
                // litelyData must be a JSON object, or the cast throws. Its three times are made
                // absolute and kept as strings, and the whole object is stored as JSON text, the
                // form storedTime() reads back.
                key == "litelyData" -> {
                    val data = value as JsonObject
                    for (time in listOf("startTime", "endTime", "nextFastingTime")) {
                        data[time]?.let { data.addProperty(time, absolute(it.asString).toString()) }
                    }
                    editor.putString(key, data.toString())
                }
                // drinkBelongDay is the only key stored as a Long, and it takes a time in the same
                // "+/-ms" form.
                key == "drinkBelongDay" -> editor.putLong(key, absolute(value.asString))
                // Arrays and nested objects are stored as their JSON text.
                !value.isJsonPrimitive -> editor.putString(key, value.toString())
                // Every JSON number becomes an Int, matching keys such as currentCup that are
                // written with putInt.
                value.asJsonPrimitive.isNumber -> editor.putInt(key, value.asInt)
                value.asJsonPrimitive.isBoolean -> editor.putBoolean(key, value.asBoolean)
                else -> editor.putString(key, value.asString)
            }
        }
        // commit() writes synchronously, so the widgets placed in the next step read these values.
        editor.commit()
        widgetPrefs().all.toSortedMap().forEach { (key, value) -> println("  $key = $value") }
    }

    /** Prints what the widget shows and saves it as a PNG. */
    private fun show(id: Int, name: String, size: Pair<Int, Int>) {
        val view = launcher.getViewFor(id)
        println("-- $name (widget $id)")
        println(describe(view).prependIndent("  "))
        // Converts dp to pixels, so 250 x 110 dp at density 2.0 gives a 500 x 220 bitmap.
        val density = app.resources.displayMetrics.density
        val width = (size.first * density).toInt()
        val height = (size.second * density).toInt()
        // The widget's view has no window, so it is measured and laid out here at the widget's
        // size before it is drawn.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(out, "$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${png.absolutePath}")
    }

    private fun describe(root: View): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            // Returning here also skips the children of a hidden view, so nothing under a GONE
            // container is listed.
            if (view.visibility != View.VISIBLE) return
            // Views without a positive id are printed as "(label)".
            val name = if (view.id > 0) app.resources.getResourceEntryName(view.id) else "(label)"
            // Chronometer is checked before TextView because it is a TextView subclass. For
            // example, 3725 seconds since its base prints as "1:02:05".
            when (view) {
                is Chronometer -> {
                    val seconds = (SystemClock.elapsedRealtime() - view.base) / 1000
                    lines += "$name: chronometer %d:%02d:%02d elapsed".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
                }
                is TextView -> if (view.text.isNotEmpty()) lines += "$name: \"${view.text.toString().replace("\n", "\\n")}\""
                is ImageView -> lines += "$name: ${picture(view)}"
                is ProgressBar -> lines += "$name: progress ${view.progress}/${view.max}"
            }
            // Depth-first, so the lines follow the layout's order of views.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return lines.joinToString("\n")
    }

    private fun picture(view: ImageView): String {
        val drawable = view.drawable ?: return "nothing"
        // createdFromResId is positive only for drawables loaded from a resource. Bitmaps the
        // provider draws itself fall through to the size branch.
        val res = shadowOf(drawable).createdFromResId
        return when {
            res > 0 -> "drawable/${app.resources.getResourceEntryName(res)}"
            drawable is BitmapDrawable -> "bitmap ${drawable.bitmap.width}x${drawable.bitmap.height}"
            else -> drawable.javaClass.simpleName
        }
    }

    /** Taps each click target, prints the activity it starts, and lets Android create it. */
    private fun tap(root: View) {
        // Collects every view with a click listener depth-first, a parent before its children.
        fun targets(view: View): List<View> =
            (if (view.hasOnClickListeners()) listOf(view) else emptyList()) +
                (if (view is ViewGroup) (0 until view.childCount).flatMap { targets(view.getChildAt(it)) } else emptyList())
        for (target in targets(root)) {
            target.performClick()
            // Pops the started activity, which is null when the tap started none.
            val intent = shadowOf(app).nextStartedActivity
            println("  tap ${app.resources.getResourceEntryName(target.id)} -> ${intent?.component?.shortClassName} ${intent?.data}")
            if (intent != null) {
                // Always builds MainActivity from the tapped intent, whatever component that
                // intent names.
                val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
                println("    ${activity.javaClass.simpleName} created with ${activity.intent.data}")
            }
        }
    }

    /** Runs the main looper until the widget has stopped changing, for work on other threads. */
    private fun settle(view: View) {
        val start = System.currentTimeMillis()
        var last = describe(view)
        var changedAt = start
        while (System.currentTimeMillis() - changedAt < 1500 && System.currentTimeMillis() - start < 15000) {
            // idle() runs the tasks other threads posted to the main looper, and the sleep gives
            // those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            val now = describe(view)
            if (now != last) {
                last = now
                changedAt = System.currentTimeMillis()
            }
        }
    }
}
