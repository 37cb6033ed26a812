/*
 * Robolectric tests that drive a widget refresh from start to end. Each test stores widget
 * settings pointing at one shared MockWebServer and queues JSON replies. It then runs
 * WidgetService, the provider's onUpdate or BackupWorker, and checks the requests sent and the
 * widget views rendered. Since replies run on another thread, assertions poll with waitFor. Tests
 * must call store before reply, because store drains requests that earlier tests left on the
 * shared server.
 */
package lose.weight.together

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.work.testing.TestListenableWorkerBuilder
import lose.weight.together.work.BackupWorker
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LauncherShadow::class])
class WidgetRefreshTest {
    companion object {
        // WidgetInfoService keeps the first base URL it is given, so every test talks to this one.
        val server = MockWebServer().apply { start() }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun store(fasting: Boolean, token: String? = "token-1") {
        // With a zero timeout takeRequest returns null as soon as nothing is queued, so later
        // takeRequest calls in this test see only its own requests.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) continue
        // commit writes synchronously, so the service started next reads these values; a null
        // token stores no usable token, which workerSendsNothingWithoutAToken relies on.
        widgetPrefs().edit().putString("litelyData", litelyData(fasting, -HOUR, HOUR * 2))
            .putString("token", token).putString("url", server.url("/").toString()).putString("fh", "fh-1")
            .putString("imgUrl", server.url("/img").toString()).putString("image_bucket", "bucket").commit()
    }

    /**
     * Defaults give a reply the panel accepts: updatedAt is now, so it falls on today, and rgb is
     * a valid hex colour. Tests override one field to hit a rejecting branch.
     */
    private fun reply(type: Int, updatedAt: Long = System.currentTimeMillis(), rgb: String = "FF8800", avatar: String = "") =
        server.enqueue(MockResponse().setBody(
            """{"code":0,"message":"ok","data":{"user":{"uid":"u1","user_name":"Ann","avatar":"$avatar","avatar_rgb":"$rgb"},""" +
                """"media_id":"m1","type":$type,"message":"Ann liked your fast","updated_at":$updatedAt}}"""))

    /** Starts WidgetService with the intent LitelyAppWidgetProvider sent, as Android would. */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(WidgetService::class.java, intent).create().startCommand(0, 1).get()

    /** Shows the panel with a good reply, then runs the service again on the next reply. */
    private fun showThen(view: View, intent: Intent, nextReply: () -> Unit): WidgetService {
        // The panel must be visibly shown first, or the later checks that it is hidden would pass
        // without proving anything.
        reply(3)
        runService(intent)
        waitFor { view.shown(R.id.rl_like) && view.text(R.id.tv_head) == "A" }
        nextReply()
        return runService(intent)
    }

    @Test
    fun serviceShowsTheLikePanelOnTheFastingWidget() {
        store(fasting = true)
        reply(3)
        val view = place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        // The !! fails the test unless the service went to the foreground.
        val notification = shadowOf(runService()).lastForegroundNotification!!
        assertEquals(string(R.string.foreground_not_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/user/widget", request.path)
        assertEquals("fh-1", request.getHeader("fh"))
        assertEquals("token-1", request.getHeader("Authorization"))
        // Retrofit answers on its own thread here; the user's initial is the last thing it sets.
        waitFor { view.text(R.id.tv_head) == "A" }
        assertTrue(view.shown(R.id.rl_like))
        assertEquals("Ann liked your fast", view.text(R.id.tv_info))
        assertEquals(R.drawable.widget_cucumber_3, view.imageRes(R.id.iv_info))
    }

    @Test
    fun anUpdateInTheBackgroundStartsTheServiceInTheForeground() {
        store(fasting = true)
        place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        val started = mutableListOf<Intent>()
        // From Android 8 an app in the background may start only a foreground service.
        val background = object : ContextWrapper(app) {
            // Any plain startService call fails, so the test passes only if onUpdate uses
            // startForegroundService; single() also requires exactly one start.
            override fun startService(service: Intent): ComponentName = throw IllegalStateException("app is in background")
            override fun startForegroundService(service: Intent): ComponentName? = service.component.also { started += service }
        }
        val manager = AppWidgetManager.getInstance(app)
        LitelyAppWidgetProvider().onUpdate(background, manager, manager.getAppWidgetIds(ComponentName(app, LitelyAppWidgetProvider::class.java)))
        assertEquals("token-1", started.single().getStringExtra("token"))
    }

    @Test
    fun theAvatarIsRequestedBelowAndroidOAsAbove() {
        store(fasting = true)
        reply(3, avatar = "avatars/ann.png")
        // The second queued reply answers the avatar image request with 404, so no image has to be
        // decoded.
        server.enqueue(MockResponse().setResponseCode(404))
        place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK 25, below Android O, so the request can be compared with the one expected on
        // newer versions; the finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            runService()
            // The first request is the widget call; the second is the image, whose path after
            // /img/ is Base64 JSON naming bucket, key and a 210 by 210 resize.
            server.takeRequest(5, TimeUnit.SECONDS)
            val image = server.takeRequest(5, TimeUnit.SECONDS)!!.path!!.substringAfter("/img/")
            assertEquals(
                """{"bucket":"bucket","key":"avatars/ann.png","edits":{"resize":{"fit":"outside","width":210,"height":210}}}""",
                String(java.util.Base64.getDecoder().decode(image)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun repliesFromAnotherDayOrOfAnotherTypeHideThePanel() {
        store(fasting = true)
        val view = place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        val intent = shadowOf(app).nextStartedService
        // A reply stamped 24 hours earlier is from another day, so the like panel goes away and
        // the fasting panel shows again.
        showThen(view, intent) { reply(3, updatedAt = System.currentTimeMillis() - 24 * HOUR) }
        waitFor { !view.shown(R.id.rl_like) && view.shown(R.id.rl_fasting) }
        // Any type other than 3 likewise hides the panel.
        showThen(view, intent) { reply(7) }
        waitFor { !view.shown(R.id.rl_like) && view.shown(R.id.rl_fasting) }
    }

    @Test
    fun aBadColourOrAFailedRequestStopsTheService() {
        store(fasting = true)
        val view = place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        val intent = shadowOf(app).nextStartedService
        // An avatar colour that cannot be parsed makes the service stop itself and leaves the
        // panel hidden.
        val badColour = showThen(view, intent) { reply(3, rgb = "not-a-colour") }
        waitFor { shadowOf(badColour).isStoppedBySelf }
        assertFalse(view.shown(R.id.rl_like))
        // The server drops the connection before answering, so the request fails and the service
        // should still stop itself.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        val service = runService(intent)
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun workerShowsTheLikePanelOnTheEatingWidget() {
        // Not fasting selects the eating layout's e_ views, and type 1 maps to widget_cucumber_2
        // there.
        store(fasting = false)
        reply(1)
        val view = place(LitelyAppWidgetProvider::class.java, R.layout.eat_app_widget)
        TestListenableWorkerBuilder.from(app, BackupWorker::class.java).build().startWork().get()
        waitFor { view.text(R.id.e_tv_head) == "A" }
        assertTrue(view.shown(R.id.e_rl_like))
        assertFalse(view.shown(R.id.e_iv_img))
        assertEquals("Ann liked your fast", view.text(R.id.e_tv_info))
        assertEquals(R.drawable.widget_cucumber_2, view.imageRes(R.id.e_iv_info))
    }

    @Test
    fun workerSendsNothingWithoutAToken() {
        store(fasting = false, token = null)
        val before = server.requestCount
        TestListenableWorkerBuilder.from(app, BackupWorker::class.java).build().startWork().get()
        // No event marks a request that was never sent, so the test waits a fixed 300 ms before
        // comparing counts.
        Thread.sleep(300)
        assertEquals(before, server.requestCount)
    }
}
