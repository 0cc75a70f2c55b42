// Stand-in for CameraX's capture node, which keeps the image or failure it is handed.
package imaging

import core.ImageHandle
import requests.CaptureError

class ImageNode {
    @JvmField var currentRequest: Any? = null
    @JvmField var acquired: ImageHandle? = null
    @JvmField var failure: CaptureError? = null

    fun onImageAcquired(image: ImageHandle) {
        acquired = image
    }

    fun onCaptureFailure(error: CaptureError) {
        failure = error
    }
}
