// Stand-in for the device's camera: a focus request at a point of the preview and its result.
package androidx.camera.core

import android.view.View
import java.util.concurrent.TimeUnit

/** Fokusauftrag (die Ersatzkamera fokussiert das ganze Bild, Punkt und Dauer wirken nicht). */
class FocusMeteringAction private constructor() {
    class Builder(point: MeteringPoint, flags: Int) {
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = this
        fun build() = FocusMeteringAction()
    }

    companion object {
        const val FLAG_AF = 1
    }
}

class FocusMeteringResult internal constructor(val isFocusSuccessful: Boolean)

/** Messpunkt in Anteilen der Vorschau (0..1). */
class MeteringPoint internal constructor(internal val x: Float, internal val y: Float)

class MeteringPointFactory internal constructor(private val view: View) {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x / view.width, y / view.height)
}
