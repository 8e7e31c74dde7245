// Stand-in for the Flutter embedding's activity base: makes the engine and hands it to the app to configure.
package k2

import android.app.Activity
import android.os.Bundle
import l2.c_2

abstract class k_2 : Activity() {
    /** Set by a host that brings its own engine; null when the activity makes it. */
    var O: Delegate? = null

    /** The engine; the Dart side reaches the app's channels through its messenger. */
    lateinit var engine: c_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = c_2()
        c(engine)
    }

    /** Configures the engine: the app registers its plugins and channels here. */
    open fun c(flutterEngine: c_2) {}

    class Delegate(val o0: Host)

    /** `g` is true when the host made the engine and has registered its plugins already. */
    class Host(val g: Boolean)
}
