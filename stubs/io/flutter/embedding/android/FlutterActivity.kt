// Stand-in for the Flutter embedding's activity base: makes the engine and hands it to the app to configure.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

abstract class FlutterActivity : Activity() {
    /** Set by a host that brings its own engine; null when the activity makes it. */
    var delegate: Delegate? = null

    /** The engine; the Dart side reaches the app's channels through its messenger. */
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = FlutterEngine()
        // The default hook does nothing here; Flutter's registers generated plugins unless the
        // host provided the engine.
        configureFlutterEngine(engine)
    }

    /** Configures the engine: the app registers its plugins and channels here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    class Delegate(val host: Host)

    /** `providedEngine` is true when the host made the engine and has registered its plugins already. */
    class Host(val providedEngine: Boolean)
}
