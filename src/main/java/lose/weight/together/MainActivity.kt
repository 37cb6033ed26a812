/*
 * Flutter host activity that turns on Facebook SDK debug output and app-event logging before the
 * Flutter engine starts.
 */
package lose.weight.together

import android.os.Bundle
import android.util.Log

import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior

import io.flutter.embedding.android.FlutterActivity

class MainActivity:FlutterActivity() {
    val Tag: String = "MainActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(Tag, "onCreate:pushTap")
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        super.onCreate(savedInstanceState)
    }
}
