// Stand-in for the concurrent-futures completer that CameraX hands its callbacks.
package concurrent

import java.util.concurrent.Executor

class FutureCompleter {
    @JvmField var done = false
    @JvmField var cancelled = false
    @JvmField var value: Any? = null
    @JvmField var exception: Throwable? = null
    private val cancellationListeners = ArrayList<Pair<Runnable, Executor>>()

    fun set(v: Any?) = finish { value = v }

    fun setException(e: Throwable) = finish { exception = e }

    fun setCancelled() = finish {
        cancelled = true
        cancellationListeners.forEach { (listener, executor) -> executor.execute(listener) }
    }

    /**
     * A listener added after setCancelled never runs in this stub, unlike the concurrent-futures
     * completer, which runs it at once on its executor when the future is already cancelled.
     */
    fun addCancellationListener(listener: Runnable, executor: Executor) {
        cancellationListeners += listener to executor
    }

    @Synchronized
    private fun finish(outcome: () -> Unit): Boolean {
        if (done) return false
        done = true
        outcome()
        return true
    }
}

interface CompleterResolver {
    fun attachCompleter(completer: FutureCompleter): Any?
}
