/*
 * Checks the main eat widget. While fasting it shows the stage text with a count-up chronometer;
 * while eating it shows the next start and a subtitle that changes within the last hour and once
 * the start is due. It also checks the stage threshold at three hours and the progress values at
 * the ends of a window. Enabling the widget sets the presence flag and schedules a periodic
 * worker, and disabling clears the flag and cancels the worker.
 */
package lose.weight.together

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.text.format.DateFormat
import android.widget.ProgressBar
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LitelyAppWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun show(fasting: Boolean, startIn: Long, endIn: Long) =
        placeWith(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget, fasting, startIn, endIn)

    @Test
    fun fastingShowsTheStageAndACountUpChronometer() {
        val view = show(true, -10 * HOUR, 6 * HOUR)
        assertEquals(string(R.string.fasting_state_3), view.text(R.id.tv_state))
        assertEquals(R.drawable.ic_blood_sugar_avg, view.imageRes(R.id.iv_img))
        assertEquals(10 * HOUR.toDouble(), view.counted(R.id.appwidget_text).toDouble(), 60_000.0)
        assertTrue(view.tap(R.id.ll_layout).contains("jumpUrl=tracker"))
    }

    @Test
    fun eatingShowsWhenTheNextFastStarts() {
        // Three hours remain, more than the last hour, so the plain start subtitle and the exact
        // HH:mm:ss start time are shown.
        val view = show(false, -5 * HOUR, 3 * HOUR)
        assertFalse(view.shown(R.id.tv_welcome))
        assertEquals(string(R.string.eat_subtitle_start), view.text(R.id.eat_tv_subtitle))
        assertEquals(DateFormat.format("HH:mm:ss", storedTime("nextFastingTime")).toString(), view.text(R.id.tv_time))
        assertTrue(view.tap(R.id.eat_ll_layout).contains("jumpUrl=tracker"))
    }

    @Test
    fun eatingSubtitleChangesWithinTheHourAndOnceDue() {
        // Half an hour left gives the within-the-hour subtitle.
        assertEquals(string(R.string.eat_subtitle2), show(false, -5 * HOUR, HOUR / 2).text(R.id.eat_tv_subtitle))
        // Half an hour past the end gives the due subtitle and hides the time.
        val due = show(false, -5 * HOUR, -HOUR / 2)
        assertEquals(string(R.string.eat_subtitle), due.text(R.id.eat_tv_subtitle))
        assertFalse(due.shown(R.id.tv_time))
    }

    @Test
    fun stageChangesAtThreeHours() {
        // One minute short of three hours gives stage 1, and one minute past gives stage 2.
        assertEquals(string(R.string.fasting_state_1), show(true, -3 * HOUR + 60_000, HOUR).text(R.id.tv_state))
        assertEquals(string(R.string.fasting_state_2), show(true, -3 * HOUR - 60_000, HOUR).text(R.id.tv_state))
    }

    @Test
    fun progressSnapsAtTheEnds() {
        // The window is always 100 hours long, so percentDone hours ago is that percent of the
        // window. 150.0 puts the end 50 hours in the past.
        fun progress(fasting: Boolean, percentDone: Double) =
            show(fasting, (-percentDone * HOUR).toLong(), ((100 - percentDone) * HOUR).toLong())
                .findViewById<ProgressBar>(if (fasting) R.id.progress_bar else R.id.eat_progress_bar)!!.progress
        // Fasting progress: 0 early on, a value held between 3.5 and 7.5 percent, and 100 once the
        // window has passed.
        assertEquals(listOf(0, 7, 7, 8, 100), listOf(2.5, 3.5, 7.5, 8.5, 150.0).map { progress(true, it) })
        // Eating progress has its own snapping, from 0 at 5.5 percent to 11 at 11.5 percent.
        assertEquals(listOf(0, 10, 10, 11), listOf(5.5, 6.5, 10.5, 11.5).map { progress(false, it) })
    }

    @Test
    fun enablingSchedulesTheWorkerAndDisablingCancelsIt() {
        // Initialises the test WorkManager, which enabling needs in order to enqueue the worker.
        startHost()
        val work = WorkManager.getInstance(app)
        LitelyAppWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertTrue(widgetPrefs().getBoolean("is_added_widget", false))
        // The same unique name WidgetExample reads through BackupWorker.WORK_NAME.
        val scheduled = work.getWorkInfosForUniqueWork("lose.weight.together.BackupWorker").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        // 15 minutes is WorkManager's minimum interval for periodic work.
        assertEquals(15 * 60_000L, scheduled.periodicityInfo!!.repeatIntervalMillis)
        LitelyAppWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertFalse(widgetPrefs().getBoolean("is_added_widget", true))
        // The disable broadcast cancels the work that the enable broadcast scheduled.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(scheduled.id).get()!!.state)
    }
}
