// Stand-in for the device's camera: the live preview use case (the stand-in shows no live picture).
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector

/** Vorschau; die Ersatzkamera liefert kein laufendes Bild auf den Bildschirm. */
class Preview private constructor() : UseCase() {
    /** Ziel der Vorschau (die Vorschau-Ansicht). */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }
}
