// Stand-in for the device's camera: a delivered frame (JPEG for pictures, YUV_420_888 android.media.Image for analysis).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/** Ein Bild der Kamera; close() gibt es frei. */
interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    val image: Image?
    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

/** Drehung im Uhrzeigersinn, die das Bild aufrecht stellt (bei Zieldrehung 0 die Einbaudrehung des Sensors). */
class ImageInfo internal constructor(val rotationDegrees: Int)

internal class SensorImageProxy(buffers: List<ByteBuffer>, rotation: Int, override val image: Image?,
                                private val onClose: () -> Unit = {}) : ImageProxy {
    override val planes: Array<ImageProxy.PlaneProxy> =
        buffers.map { b -> object : ImageProxy.PlaneProxy { override val buffer: ByteBuffer = b } }.toTypedArray()
    override val imageInfo = ImageInfo(rotation)
    override fun close() = onClose()
}

/** YUV_420_888-Bild eines Sensorbilds: Y = Helligkeit, U und V neutral (128). */
internal class SensorYuvImage(frame: Bitmap) : Image() {
    private val w = frame.width
    private val h = frame.height
    private val time = System.nanoTime()
    private val yuv: Array<Plane>

    init {
        val px = IntArray(w * h).also { frame.getPixels(it, 0, w, 0, 0, w, h) }
        val luma = ByteArray(px.size) { val c = px[it]
            ((77 * (c shr 16 and 255) + 150 * (c shr 8 and 255) + 29 * (c and 255)) shr 8).toByte() }
        val cw = (w + 1) / 2
        val chroma = { YuvPlane(ByteBuffer.wrap(ByteArray(cw * ((h + 1) / 2)) { 128.toByte() }), cw) }
        yuv = arrayOf(YuvPlane(ByteBuffer.wrap(luma), w), chroma(), chroma())
        mIsImageValid = true
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = yuv
    /**
     * Does nothing and leaves the planes readable, unlike a platform Image, whose planes cannot be
     * used after close.
     */
    override fun close() {}

    private class YuvPlane(private val buf: ByteBuffer, private val rowStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buf
    }
}
