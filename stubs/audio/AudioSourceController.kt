// Stand-in for CameraX's audio source; the microphone is a device, not rebuilt.
package audio

import java.util.concurrent.Executor

class AudioSourceController(@JvmField val executor: Executor) {
    @JvmField var released = false

    fun release() {
        released = true
    }
}
