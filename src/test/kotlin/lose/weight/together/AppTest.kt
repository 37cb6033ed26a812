/*
 * Checks that Robolectric creates the app's MyApplication. It also checks that starting
 * MainActivity with a widget URI keeps that URI on the activity's intent and turns on Facebook SDK
 * debug mode and app-event logging.
 */
package lose.weight.together

import android.content.Intent
import android.net.Uri
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun androidCreatesMyApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
    }

    @Test
    fun mainActivityTurnsOnFacebookLoggingAndKeepsTheWidgetUri() {
        // Both are switched off first, so the assertions show that MainActivity's own setup turned
        // them on.
        FacebookSdk.setIsDebugEnabled(false)
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // The same URI form the widgets send on a tap, with jumpUrl=tracker as the query.
        val uri = Uri.parse("https://www.widget-host.example?jumpUrl=tracker&homeWidget")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setData(uri)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(uri, activity.intent.data)
        assertTrue(FacebookSdk.isDebugEnabled())
        assertTrue(FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS))
    }
}
