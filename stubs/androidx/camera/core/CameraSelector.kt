// Stand-in for the device's camera: chooses among the cameras the platform lists.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics

/** Auswahl von Kameras. */
class CameraSelector internal constructor(private val pick: (List<CameraInfo>) -> List<CameraInfo>) {
    fun filter(cameras: List<CameraInfo>): List<CameraInfo> = pick(cameras)

    companion object {
        const val LENS_FACING_BACK = CameraCharacteristics.LENS_FACING_BACK
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector { all -> all.filter { it.lensFacing == LENS_FACING_BACK } }
    }
}
