// Stand-in for Flutter's generated plugin registrant; this app bundles no plugins here.
package c1

import l2.c_2

object a_2 {
    @JvmStatic
    fun Q(engine: c_2) {}
}
