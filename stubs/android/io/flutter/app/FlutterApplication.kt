// Stand-in for the Flutter engine's FlutterApplication, which no reachable registry serves. It is
// a plain Application.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
