/*
 * Runs ML Kit barcode detection on each camera frame handed over by CameraX and reports the first
 * hit that carries a non-empty raw value to onCode, as a short format name plus its text. Frames
 * are processed asynchronously, and each frame stays open until ML Kit completes. The shared
 * lastText and lastTime fields connect successive results so that the same text is reported at
 * most once per REPEAT_MS. Call close once analysis has ended to release the scanner client.
 */
package de.talvifen.iris.camera

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Barcode-Analyzer mit ML Kit:
 * meldet den Code (erkanntes Format + Klartext) an [onCode], Wiederholungen
 * derselben Daten werden 5 s unterdrückt. [zoomTo] erlaubt ML Kit, für zu
 * kleine Codes einen Zoom vorzuschlagen.
 */
class CodeScanner(
    private val onCode: (format: String, text: String) -> Unit,
    private val zoomTo: ((Float) -> Boolean)? = null,
) : ImageAnalysis.Analyzer {

    /**
     * When zoomTo is null, the callback returns false, so ML Kit's suggestion is reported as not
     * applied; suggestions never exceed MAX_ZOOM.
     */
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .setZoomSuggestionOptions(
                ZoomSuggestionOptions.Builder { ratio -> zoomTo?.invoke(ratio) ?: false }
                    .setMaxSupportedZoomRatio(MAX_ZOOM)
                    .build(),
            )
            .build(),
    )

    /**
     * Written only by the success listener and read there for duplicate suppression.
     */
    private var lastText = ""
    private var lastTime = 0L

    override fun analyze(image: ImageProxy) {
        val media = image.image
        // Every path must close the ImageProxy, because CameraX does not deliver the next frame
        // until the current one is released.
        if (media == null) {
            image.close()
            return
        }
        val input = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
        // The complete listener runs after both success and failure, so the frame is closed in
        // either case.
        scanner.process(input)
            .addOnSuccessListener { codes ->
                val code = codes.firstOrNull { !it.rawValue.isNullOrEmpty() } ?: return@addOnSuccessListener
                val text = code.rawValue!!
                val now = System.currentTimeMillis()
                // Since lastTime changes only on a report, the window counts from the last report:
                // the same text at 0 ms, 3000 ms and 6000 ms is reported at 0 and 6000.
                if (text == lastText && now - lastTime < REPEAT_MS) return@addOnSuccessListener
                lastText = text
                lastTime = now
                onCode(formatName(code.format), text)
            }
            .addOnCompleteListener { image.close() }
    }

    fun close() = scanner.close()

    companion object {
        /** Wiederholt dieselben Daten nicht öfter als alle 5 s. */
        const val REPEAT_MS = 5_000L

        /** Höchster Zoom, bis zu dem ML Kit Vorschläge macht (kleine Codes). */
        const val MAX_ZOOM = 4f

        /** Formatname für Data-Matrix-Codes. */
        const val FORMAT_DATAMATRIX = "datamatrix"

        /** ML-Kit-Format-Konstante → Formatname für [onCode]. */
        fun formatName(format: Int): String = when (format) {
            // Any format constant not listed here maps to "unknown".
            Barcode.FORMAT_QR_CODE -> "qr"
            Barcode.FORMAT_DATA_MATRIX -> FORMAT_DATAMATRIX
            Barcode.FORMAT_AZTEC -> "aztec"
            Barcode.FORMAT_PDF417 -> "pdf417"
            Barcode.FORMAT_EAN_13 -> "ean13"
            Barcode.FORMAT_EAN_8 -> "ean8"
            Barcode.FORMAT_UPC_A -> "upca"
            Barcode.FORMAT_UPC_E -> "upce"
            Barcode.FORMAT_CODE_128 -> "code128"
            Barcode.FORMAT_CODE_39 -> "code39"
            Barcode.FORMAT_CODE_93 -> "code93"
            Barcode.FORMAT_CODABAR -> "codabar"
            Barcode.FORMAT_ITF -> "itf"
            else -> "unknown"
        }
    }
}
