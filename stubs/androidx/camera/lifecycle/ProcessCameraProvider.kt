// Stand-in for the device's camera: the cameras the platform's CameraManager lists, and binding use cases to one.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/** Zugang zu den Kameras des Geraets. */
class ProcessCameraProvider private constructor(context: Context) {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val infos = HashMap<String, CameraInfo>()
    private val bound = ArrayList<UseCase>()

    /** Alle Kameras, die der CameraManager nennt (je Kennung immer dasselbe Objekt). */
    val availableCameraInfos: List<CameraInfo>
        get() = manager.cameraIdList.map { id -> infos.getOrPut(id) { CameraInfo(id, manager.getCameraCharacteristics(id)) } }

    /** Bindet die Anwendungsfaelle an die erste passende Kamera; der Zoom steht danach auf 1. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        // The owner is ignored here, while CameraX starts and stops the use cases with its
        // lifecycle.
        val info = selector.filter(availableCameraInfos).firstOrNull()
            ?: throw IllegalArgumentException("Keine passende Kamera")
        info.setZoom(1f)
        for (u in useCases) { u.bind(info); bound += u }
        return Camera(info)
    }

    fun unbindAll() {
        bound.forEach { it.unbind() }
        bound.clear()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { c -> c.set(ProcessCameraProvider(context)); "ProcessCameraProvider" }
    }
}
