// Stand-in for CameraX's stream-update cancellation: removes the observer if it wins [removed].
package listeners

import impl.StreamUpdater
import video.StreamObserver
import java.util.concurrent.atomic.AtomicBoolean

class ListenerRunnable(
    @JvmField val removed: AtomicBoolean,
    @JvmField val updater: StreamUpdater,
    @JvmField val observer: StreamObserver,
    @JvmField val dispatchId: Int,
) : Runnable {
    override fun run() {
        if (removed.compareAndSet(false, true)) updater.state.removeObserver(observer)
    }
}
