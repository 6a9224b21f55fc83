// Stand-in for the device's camera: what a camera reports about itself, read from the platform's CameraCharacteristics.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Eine Kamera des Geraets (Kennung und Eigenschaften aus dem CameraManager). */
class CameraInfo internal constructor(internal val id: String, internal val chars: CameraCharacteristics) {
    private val range = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
    /**
     * Without CONTROL_ZOOM_RATIO_RANGE the zoom is fixed at 1, whereas CameraX falls back to the
     * maximum digital zoom.
     */
    private val minZoom = range?.lower ?: 1f
    private val maxZoom = range?.upper ?: 1f
    private val zoom = MutableLiveData(ZoomState(1f.coerceIn(minZoom, maxZoom), minZoom, maxZoom))
    internal val orientation: Int get() = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

    val zoomState: LiveData<ZoomState> get() = zoom

    /** Blickrichtung; die Werte sind dieselben wie CameraCharacteristics.LENS_FACING_*. */
    val lensFacing: Int get() = chars.get(CameraCharacteristics.LENS_FACING) ?: -1

    /** Waehlt genau diese Kamera. */
    val cameraSelector: CameraSelector get() = CameraSelector { all -> all.filter { it.id == id } }

    /** Messpunkte gehen nur, wenn die Kamera Autofokus-Bereiche kennt (CONTROL_MAX_REGIONS_AF > 0). */
    fun isFocusMeteringSupported(action: FocusMeteringAction): Boolean =
        (chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0

    /** Setzt den Zoom, begrenzt auf den Bereich der Kamera. */
    internal fun setZoom(ratio: Float) {
        val z = ZoomState(ratio.coerceIn(minZoom, maxZoom), minZoom, maxZoom)
        if (Looper.myLooper() == Looper.getMainLooper()) zoom.value = z else zoom.postValue(z)
    }
}

/** Zoomzustand: aktueller Faktor und Bereich. */
class ZoomState internal constructor(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)
