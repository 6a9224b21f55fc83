// Stand-in for the device's camera: a camera's platform id and CameraCharacteristics.
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.core.CameraInfo

/** Plattformsicht auf eine Kamera. */
class Camera2CameraInfo private constructor(private val info: CameraInfo) {
    val cameraId: String get() = info.id

    fun <T> getCameraCharacteristic(key: CameraCharacteristics.Key<T>): T? = info.chars.get(key)

    companion object {
        @JvmStatic fun from(info: CameraInfo) = Camera2CameraInfo(info)
    }
}
