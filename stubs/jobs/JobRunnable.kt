// Stand-in for CameraX's audio release job: releases the source, then completes with null.
package jobs

import audio.AudioSourceController
import concurrent.FutureCompleter

class JobRunnable(@JvmField val dispatchId: Int, @JvmField val audio: AudioSourceController, @JvmField val completer: FutureCompleter) : Runnable {
    override fun run() {
        audio.release()
        completer.set(null)
    }
}
