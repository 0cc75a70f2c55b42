/*
 * Sends "teg_heic" toJpeg calls with a PNG built in the test and decodes the JPEG reply. Native
 * graphics mode makes the decoding, scaling and compression run on real pixels. Size checks cover
 * the scaling, and the red-left, blue-right check shows the picture survived without being
 * mirrored or blanked. Failure cases and an unknown method are checked too.
 */
package com.syririx.tegrover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeicTest {
    private val activity = startApp().get()

    /** A 200 x 100 PNG, red on the left half and blue on the right. */
    private val png =
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).let { bitmap ->
            bitmap.eraseColor(Color.BLUE)
            // Red fills x from 0 to 100 of 200, the left half; the rest stays blue.
            Canvas(bitmap).drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.RED })
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }

    private fun decodeReply(reply: Any?): Bitmap {
        val jpeg = (reply as List<*>).single() as ByteArray
        // Every JPEG starts with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    }

    private fun assertRedThenBlue(image: Bitmap) {
        // Samples at a quarter and three quarters of the width, at mid height, well inside each
        // half so JPEG blurring at the border does not matter.
        val left = image.getPixel(image.width / 4, image.height / 2)
        val right = image.getPixel(image.width * 3 / 4, image.height / 2)
        // The 200 and 60 limits allow for JPEG loss; the pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.blue(left) < 60)
        assertTrue(Integer.toHexString(right), Color.blue(right) > 200 && Color.red(right) < 60)
    }

    @Test
    fun toJpegScalesAFileDownToMaxSide() {
        val file = File(activity.cacheDir, "photo.png").apply { writeBytes(png) }
        val image = decodeReply(activity.call("teg_heic", "toJpeg", mapOf("path" to file.path, "maxSide" to 100)))
        // 200 x 100 with maxSide 100 gives scale 0.5, so 100 x 50.
        assertEquals(listOf(100, 50), listOf(image.width, image.height))
        assertRedThenBlue(image)
    }

    @Test
    fun toJpegOfBytesKeepsASmallerImageSize() {
        // With maxSide 1000, and with no maxSide given, the image keeps its 200 x 100 size.
        for (arguments in listOf(mapOf("bytes" to png, "maxSide" to 1000), mapOf("bytes" to png))) {
            val image = decodeReply(activity.call("teg_heic", "toJpeg", arguments))
            assertEquals(listOf(200, 100), listOf(image.width, image.height))
            assertRedThenBlue(image)
        }
    }

    @Test
    fun toJpegFailsWithoutAnImage() {
        // Three bytes are not an image, and the empty map has neither path nor bytes; both answer
        // with code "heic" first.
        for (arguments in listOf(mapOf("bytes" to byteArrayOf(1, 2, 3)), mapOf())) {
            assertEquals("heic", ((activity.call("teg_heic", "toJpeg", arguments)) as List<*>)[0])
        }
        // An unknown method answers null.
        assertEquals(null, activity.call("teg_heic", "resize"))
    }
}
