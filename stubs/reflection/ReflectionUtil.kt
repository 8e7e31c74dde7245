// Stand-in for gson's reflection helper, handing on to gson's own.
package reflection

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object ReflectionUtil {
    @JvmStatic
    fun describeConstructor(ctor: Constructor<*>): String = ReflectionHelper.constructorToString(ctor)
}
