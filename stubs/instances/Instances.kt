// Stand-ins for gson's instance creation, handing on to gson's own allocator.
package instances

import com.google.gson.internal.UnsafeAllocator

fun interface InstanceConstructor {
    fun createInstance(): Any?
}

/** Makes an instance of a class without running any constructor. */
class InstanceAllocator {
    fun allocate(type: Class<*>): Any = UnsafeAllocator.INSTANCE.newInstance(type)

    companion object {
        @JvmField
        val INSTANCE = InstanceAllocator()
    }
}
