// Stand-in for CameraX's logger and executors.
package app.support

import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object CameraLog {
    /**
     * Logs always, unlike CameraX's level-filtered Logger.
     */
    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun warn(tag: String, message: String) = Log.w(tag, message)
}

object ExecutorPool {
    private val io = Executors.newCachedThreadPool()

    fun io(): Executor = io

    fun direct() = Executor { it.run() }
}
