// Stand-in for CameraX's async loader job: completes with the fetched value or its exception.
package runners

import concurrent.FutureCompleter
import handlers.AsyncLoader

class TaskRunnable(@JvmField val dispatchId: Int, @JvmField val loader: AsyncLoader, @JvmField val completer: FutureCompleter) : Runnable {
    override fun run() {
        try {
            completer.set(loader.fetch())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
