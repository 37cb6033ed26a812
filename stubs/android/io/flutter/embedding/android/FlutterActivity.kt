// Stand-in for the Flutter engine's FlutterActivity, which no reachable registry serves. It is a
// plain Activity: the Flutter screens themselves are not part of this code.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
