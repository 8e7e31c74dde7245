// Stand-in for the Flutter engine: only its Dart executor and that executor's messenger.
package l2

import m1.K1_2

class c_2 {
    val c = DartExecutor()

    class DartExecutor {
        val w = K1_2()
    }
}
