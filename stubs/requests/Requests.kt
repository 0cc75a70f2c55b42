// Stand-in for CameraX's capture request and its failure.
package requests

import core.ImageCaptureError

class CaptureRequest(@JvmField val requestId: Int)

class CaptureError(@JvmField val requestId: Int, @JvmField val error: ImageCaptureError)
