/*
 * Picks an ImageDecoder source, preferring the file path over the bytes. It decodes with a target
 * size chosen from the image header inside the decode callback, compresses the bitmap to JPEG at
 * quality 90, and posts the bytes through the handler. Any Exception, including one for having
 * neither input, is posted instead as error code "heic".
 */
package heic

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Handler
import messaging.ChannelResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Decodes the image at [path], else [bytes], scaled down so its longer side is at most [maxSide],
 * and posts the JPEG bytes, or an error "heic", to [result] on [handler].
 */
class JpegConversionTask(
    @JvmField val path: String?,
    @JvmField val bytes: ByteArray?,
    @JvmField val maxSide: Int,
    @JvmField val handler: Handler,
    @JvmField val result: ChannelResult,
) : Runnable {
    override fun run() {
        try {
            val source =
                when {
                    path != null -> ImageDecoder.createSource(File(path))
                    bytes != null -> ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    else -> throw IllegalArgumentException("neither path nor bytes given")
                }
            val bitmap =
                ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    val width = info.size.width
                    val height = info.size.height
                    // A 200 x 100 image with maxSide 100 gives scale 0.5 and a target of 100 x 50.
                    // With maxSide 1000 the scale is 5, so no target is set and the image is never
                    // enlarged.
                    val scale = maxSide.toDouble() / maxOf(width, height)
                    if (scale < 1) {
                        // maxOf(..., 1) keeps a very thin image, or a maxSide of 0 or less, from
                        // giving a side of 0.
                        decoder.setTargetSize(maxOf((width * scale).roundToInt(), 1), maxOf((height * scale).roundToInt(), 1))
                    }
                }
            val jpeg = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
            // The stream is read inside the posted block, after compress has finished writing to
            // it.
            handler.post { result.success(jpeg.toByteArray()) }
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message.
            handler.post { result.error("heic", e.message ?: e.toString(), null) }
        }
    }
}
