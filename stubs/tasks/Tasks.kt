// Stand-in for Play services' tasks: a result that is set once, and the callbacks that read it.
package tasks

/**
 * Unlike Play services' tasks, this runs no listeners and takes no lock.
 */
class TaskHandle {
    private var done = false
    private var result: Any? = null
    private var error: Exception? = null

    fun succeeded() = done && error == null
    fun failure() = error
    fun value() = result

    fun setResult(value: Any?) {
        check(!done) { "Task is already complete" }
        done = true
        result = value
    }

    fun setFailure(e: Exception) {
        check(!done) { "Task is already complete" }
        done = true
        error = e
    }
}

fun interface CompletionListener {
    fun onTaskComplete(task: TaskHandle?)
}

fun interface TaskContinuation {
    fun retryOnFidConflict(task: TaskHandle?): Any?
}
