// Stand-in for the device's camera: the base of what can be bound to a camera, and the choice of the output size.
package androidx.camera.core

import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import kotlin.math.abs

/** Etwas, das an eine Kamera gebunden wird (Vorschau, Foto, Analyse). */
abstract class UseCase internal constructor() {
    internal open fun bind(info: CameraInfo) {}
    internal open fun unbind() {}
}

/**
 * Ausgabegroesse fuer [format]: unter den Groessen der Kamera im gewuenschten Seitenverhaeltnis (keine: alle) die
 * kleinste ab der gewuenschten Groesse, sonst die groesste darunter; ohne Groessenliste die gewuenschte selbst.
 */
internal fun ResolutionSelector?.outputSize(info: CameraInfo, format: Int): Size {
    val want = this?.resolutionStrategy?.boundSize ?: Size(640, 480)
    val map = info.chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    val all = listOfNotNull(map?.getOutputSizes(format),
        if (this?.highResolution == true) map?.getHighResolutionOutputSizes(format) else null).flatMap { it.asList() }
    val ratio = this?.aspectRatioStrategy?.ratio
    val sizes = all.filter { ratio == null || abs(it.width - it.height * ratio) <= it.width / 50f }.ifEmpty { all }
    val area = { s: Size -> s.width.toLong() * s.height }
    return sizes.filter { area(it) >= area(want) }.minByOrNull(area) ?: sizes.maxByOrNull(area) ?: want
}
