// Stand-in for the Flutter engine's launcher activity, which no registry serves: a plain screen, so
// that the launcher entry of the manifest (the notification's tap target) can start.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Unlike Flutter's FlutterActivity, which starts an engine and shows Flutter UI, this draws
 * nothing.
 */
open class FlutterActivity : Activity()
