// Stand-in for the device's camera: taking a picture, delivered as a real JPEG of CameraSensor.scene.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/** Fotoaufnahme. */
class ImageCapture private constructor(
    var flashMode: Int,
    private val quality: Int,
    private val selector: ResolutionSelector?,
) : UseCase() {
    @Volatile private var camera: CameraInfo? = null
    @Volatile private var size: Size? = null

    /** Tatsaechliche Bildgroesse, solange gebunden. */
    val resolutionInfo: ResolutionInfo? get() = size?.let { ResolutionInfo(it) }

    override fun bind(info: CameraInfo) { size = selector.outputSize(info, ImageFormat.JPEG); camera = info }
    override fun unbind() { camera = null; size = null }

    /** Nimmt ein JPEG des Sensorbilds auf und liefert es auf [executor]; ohne gebundene Kamera onError. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val info = camera
        val s = size
        executor.execute {
            if (info == null || s == null) return@execute callback.onError(ImageCaptureException("Kamera nicht gebunden"))
            val jpeg = ByteArrayOutputStream().also {
                CameraSensor.frame(s, info.orientation).compress(Bitmap.CompressFormat.JPEG, quality, it)
            }.toByteArray()
            callback.onCaptureSuccess(SensorImageProxy(listOf(ByteBuffer.wrap(jpeg)), info.orientation, null))
        }
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    class Builder {
        private var flash = FLASH_MODE_OFF
        private var quality = 95
        private var selector: ResolutionSelector? = null
        /**
         * Ignored: the capture mode changes neither speed nor quality here.
         */
        fun setCaptureMode(mode: Int) = this
        fun setJpegQuality(quality: Int) = apply { this.quality = quality }
        /** Die Ersatzkamera meldet die Drehung immer fuer Zieldrehung 0 (die einzige, die die App setzt). */
        fun setTargetRotation(rotation: Int) = this
        /**
         * Kept, but the flash changes no picture.
         */
        fun setFlashMode(mode: Int) = apply { flash = mode }
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageCapture(flash, quality, selector)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }
}

/** Groesse, in der eine gebundene Aufnahme liefert. */
class ResolutionInfo internal constructor(val resolution: Size)

class ImageCaptureException(message: String) : Exception(message)
