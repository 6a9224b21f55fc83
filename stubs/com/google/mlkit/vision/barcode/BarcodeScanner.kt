// Stand-in for ML Kit's BarcodeScanner: decodes the frame's luminance with ZXing (com.google.zxing:core) and answers
// through a play-services Task, because ML Kit's native recognizer cannot load on the JVM host.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** Barcode-Erkennung über ZXing; Zoom wird nie vorgeschlagen (ZXing meldet keine zu kleinen Codes). */
class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to FORMATS.filter { options.formats == Barcode.FORMAT_ALL_FORMATS || options.formats and it.first != 0 }.map { it.second },
        ))
    }

    /** Liefert die erkannten Codes (leer ohne Code); andere Fehler lassen die Task scheitern. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        // Decoding runs on the calling thread and the Task returned is already complete, unlike ML
        // Kit, which finishes the Task later.
        val result = reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminance(image))))
        val format = FORMATS.firstOrNull { it.second == result.barcodeFormat }?.first ?: Barcode.FORMAT_UNKNOWN
        // Gives at most one code per frame, unlike ML Kit, which can report every barcode it finds
        // in one image.
        Tasks.forResult(listOf(Barcode(result.text, format)))
    } catch (e: NotFoundException) {
        Tasks.forResult(emptyList())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * Does nothing in this stub; ML Kit's close releases the scanner's resources.
     */
    fun close() {}

    /** Y-Ebene (Zeilen-/Pixelabstand beachtet), im Uhrzeigersinn um die Bilddrehung aufgerichtet. */
    private fun luminance(image: InputImage): PlanarYUVLuminanceSource {
        val media = image.mediaImage
        val w = media.width
        val h = media.height
        val plane = media.planes[0]
        val buf = plane.buffer
        val rot = (image.rotationDegrees % 360 + 360) % 360
        val turned = rot == 90 || rot == 270
        val ow = if (turned) h else w
        val oh = if (turned) w else h
        val out = ByteArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            out[when (rot) {
                90 -> x * ow + (h - 1 - y)
                180 -> (h - 1 - y) * w + (w - 1 - x)
                270 -> (w - 1 - x) * ow + y
                else -> y * w + x
            }] = buf.get(y * plane.rowStride + x * plane.pixelStride)
        }
        return PlanarYUVLuminanceSource(out, ow, oh, 0, 0, ow, oh, false)
    }

    private companion object {
        /** ML-Kit-Formatbit ↔ ZXing-Format. */
        val FORMATS = listOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
            Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93,
            Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8,
            Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE,
            Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E,
            Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )
    }
}
