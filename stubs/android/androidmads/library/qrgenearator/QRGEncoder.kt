// Stand-in for the unavailable QR-code generator library class, written for this project from its
// caller (view/ViewQrActivity): QRGEncoder(data, "TEXT_TYPE", dimension), setColorBlack/setColorWhite
// and `bitmap`. It encodes the data as-is with zxing's QRCodeWriter into a dimension x dimension bitmap.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * type is never read, so data is always encoded exactly as given. The library's QRGEncoder instead
 * formats data by its type, for example for e-mail or phone contents.
 */
class QRGEncoder(private val data: String, private val type: String, private val dimension: Int) {
    private var colorBlack = 0xFF000000.toInt()
    private var colorWhite = 0xFFFFFFFF.toInt()

    fun setColorBlack(color: Int) {
        colorBlack = color
    }

    fun setColorWhite(color: Int) {
        colorWhite = color
    }

    /** Read from Kotlin as `.bitmap` (getBitmap() on the JVM); zxing throws on empty data. */
    val bitmap: Bitmap
        get() {
            val matrix = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension)
            val width = matrix.width
            val height = matrix.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    pixels[y * width + x] = if (matrix.get(x, y)) colorBlack else colorWhite
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            return bitmap
        }
}
