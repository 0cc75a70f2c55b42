// Stand-in for CameraX's core types: image handle, capture error, screen flash and async mapping.
package core

import futures.FutureResult

class ImageHandle

class ImageCaptureError(@JvmField val code: Int, message: String, cause: Throwable?) : Exception(message, cause)

fun interface ScreenFlashListener {
    fun onCompleted()
}

class ObservedValue

interface AsyncMapper {
    fun apply(input: Any?): FutureResult
}
