// Stand-in for CameraX's video capture output, stream observer and value holder.
package video

import concurrent.FutureCompleter
import core.ObservedValue
import impl.StreamUpdater
import java.util.concurrent.atomic.AtomicBoolean

class CaptureOutput

/** On the first stream value, if it wins [removed], removes itself and completes with null. */
class StreamObserver(@JvmField val removed: AtomicBoolean, @JvmField val completer: FutureCompleter, @JvmField val updater: StreamUpdater) {
    fun onNewData(value: Any?) {
        if (removed.compareAndSet(false, true)) {
            updater.state.removeObserver(this)
            completer.set(null)
        }
    }
}

class ValueHolder {
    @JvmField var latest: ObservedValue? = null
}
