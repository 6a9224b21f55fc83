// Stand-in for ML Kit's ZoomSuggestionOptions: holds the zoom callback and limit; the ZXing-based scanner stand-in never suggests a zoom.
package com.google.mlkit.vision.barcode

/** Zoom-Vorschläge: [zoomCallback] bekommt den vorgeschlagenen Faktor bis [maxSupportedZoomRatio]. */
class ZoomSuggestionOptions private constructor(val zoomCallback: ZoomCallback, val maxSupportedZoomRatio: Float) {
    fun interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }

    class Builder(private val zoomCallback: ZoomCallback) {
        private var maxRatio = 1f
        fun setMaxSupportedZoomRatio(ratio: Float) = apply { maxRatio = ratio }
        fun build() = ZoomSuggestionOptions(zoomCallback, maxRatio)
    }
}
