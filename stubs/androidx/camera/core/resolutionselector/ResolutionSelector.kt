// Stand-in for the device's camera: how a use case asks for its output size (aspect ratio, size, high resolution).
package androidx.camera.core.resolutionselector

import android.util.Size

/** Wunsch an die Ausgabegroesse. */
class ResolutionSelector private constructor(
    internal val aspectRatioStrategy: AspectRatioStrategy?,
    internal val resolutionStrategy: ResolutionStrategy?,
    internal val highResolution: Boolean,
) {
    class Builder {
        private var aspect: AspectRatioStrategy? = null
        private var strategy: ResolutionStrategy? = null
        private var highResolution = false
        fun setAspectRatioStrategy(s: AspectRatioStrategy) = apply { aspect = s }
        fun setResolutionStrategy(s: ResolutionStrategy) = apply { strategy = s }
        /** Mit PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE zaehlen auch die hochaufloesenden Groessen. */
        fun setAllowedResolutionMode(mode: Int) = apply { highResolution = mode == PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE }
        fun build() = ResolutionSelector(aspect, strategy, highResolution)
    }

    companion object {
        const val PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE = 1
    }
}

/** Gewuenschtes Seitenverhaeltnis (Breite/Hoehe); ohne passende Groesse gilt jede. */
class AspectRatioStrategy private constructor(internal val ratio: Float) {
    companion object {
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(4f / 3f)
    }
}

/** Gewuenschte Groesse; gewaehlt wird die naechstgroessere, sonst die naechstkleinere (einzige Regel hier). */
class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}
