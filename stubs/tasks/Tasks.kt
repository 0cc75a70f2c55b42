// Stand-in for Play services' finished task and its listeners.
package tasks

class PendingTask(private val success: Boolean, private val result: Any?) {
    fun succeeded() = success

    fun outcome() = result
}

fun interface CompleteListener {
    fun onComplete(task: PendingTask)
}

fun interface SuccessListener {
    fun onSuccess(value: Any?)
}

fun interface FailureListener {
    fun onFailure(error: Exception)
}
