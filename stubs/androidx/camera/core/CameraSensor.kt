// Stand-in for the device's camera: its image sensor. A host or test sets what it sees through CameraSensor.scene.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.util.Size

/** Bildsensor der Ersatzkamera. */
object CameraSensor {
    /** Was die Kamera sieht, aufrecht wie auf dem hochkant gehaltenen Geraet; null = gleichmaessig graues Bild. */
    @JvmStatic @Volatile var scene: Bitmap? = null

    /** Sensorbild in [size] bei der Einbaudrehung [sensorOrientation]. */
    internal fun frame(size: Size, sensorOrientation: Int): Bitmap {
        val s = scene ?: return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.GRAY) }
        // A sensor mounted at SENSOR_ORIENTATION sees the world turned back by that angle; the app turns the JPEG
        // clockwise by rotationDegrees (= SENSOR_ORIENTATION) minus the UI rotation (JpegNormalizer.upright), so
        // with the phone held upright (UI rotation 0) the scene comes out upright again.
        val turned = Bitmap.createBitmap(s, 0, 0, s.width, s.height,
            Matrix().apply { postRotate(-sensorOrientation.toFloat()) }, true)
        // A lens does not squash: the middle of the scene at the frame's aspect ratio fills the frame.
        val w = minOf(turned.width, turned.height * size.width / size.height)
        val h = minOf(turned.height, turned.width * size.height / size.width)
        val cut = Bitmap.createBitmap(turned, (turned.width - w) / 2, (turned.height - h) / 2, w, h)
        return Bitmap.createScaledBitmap(cut, size.width, size.height, true)
    }
}
