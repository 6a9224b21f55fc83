// Stand-in for ML Kit's BarcodeScannerOptions: the allowed formats (bit set of Barcode.FORMAT_*) and zoom options.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.barcode.common.Barcode

/** Erlaubte Formate ([formats], 0 = alle) und Zoom-Optionen für den Scanner. */
class BarcodeScannerOptions private constructor(val formats: Int, val zoomSuggestionOptions: ZoomSuggestionOptions?) {
    class Builder {
        private var formats = Barcode.FORMAT_ALL_FORMATS
        private var zoom: ZoomSuggestionOptions? = null
        /**
         * Takes no extra formats, unlike ML Kit.
         */
        fun setBarcodeFormats(format: Int) = apply { formats = format }
        fun setZoomSuggestionOptions(options: ZoomSuggestionOptions) = apply { zoom = options }
        fun build() = BarcodeScannerOptions(formats, zoom)
    }
}
