// Stand-in for the device's camera: a bound camera and its controls (zoom, focus).
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

/** Eine gebundene Kamera. */
class Camera internal constructor(val cameraInfo: CameraInfo) {
    val cameraControl = CameraControl(cameraInfo)
}

/** Steuerung der gebundenen Kamera. */
class CameraControl internal constructor(private val info: CameraInfo) {
    /**
     * Clamps an out-of-range ratio; CameraX instead fails the returned future.
     */
    fun setZoomRatio(ratio: Float) = info.setZoom(ratio)

    /** Fokussiert; gelingt nicht bei Fixfokus (LENS_INFO_MINIMUM_FOCUS_DISTANCE fehlt oder 0). */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> =
        CallbackToFutureAdapter.getFuture { c ->
            c.set(FocusMeteringResult((info.chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f) > 0f))
            "focus"
        }
}
