// Stand-in for CameraX's screen flash wrapper.
package flash

import core.ScreenFlashListener

class ScreenFlashBridge {
    @JvmField val lock = Any()
    @JvmField var pendingListener: ScreenFlashListener? = null

    fun completePending() {
        pendingListener?.onCompleted()
        pendingListener = null
    }
}
