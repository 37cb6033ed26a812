/*
 * Flutter application class that installs MultiDex as soon as its base context is attached and
 * logs its creation.
 */
package lose.weight.together

import android.content.Context
import android.util.Log

import androidx.multidex.MultiDex

import io.flutter.app.FlutterApplication

class MyApplication : FlutterApplication() {
    val Tag: String = "MyApplication"

    override fun onCreate() {
        super.onCreate()
        Log.d(Tag, "MyApplication")
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
