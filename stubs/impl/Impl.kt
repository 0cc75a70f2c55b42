// Stand-in for CameraX's camera registry, video stream state and image source.
package impl

import concurrent.FutureCompleter
import core.ImageHandle
import video.StreamObserver
import java.util.concurrent.CopyOnWriteArrayList

class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField var deinitCompleter: FutureCompleter? = null
}

class StreamUpdater {
    @JvmField val state = StreamState()
}

class StreamState {
    @JvmField val tagBundle: Any = TagStore()
    @JvmField val observers = CopyOnWriteArrayList<StreamObserver>()

    fun addObserver(observer: StreamObserver) = observers.add(observer)

    fun removeObserver(observer: StreamObserver) = observers.remove(observer)

    /** Hands a new stream value to every observer. */
    fun publish(value: Any?) = observers.forEach { it.onNewData(value) }
}

class TagStore {
    @JvmField val tags = HashMap<String, Any?>()
}

fun interface ImageSource {
    fun acquireLatestImage(): ImageHandle?
}

interface ImageAvailableListener {
    fun onImageAvailable(source: ImageSource)
}
