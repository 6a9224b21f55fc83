package de.talvifen.iris.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Normalisiert aufgenommene JPEGs auf eine aufrechte Darstellung:
 * die Pixel selbst werden gedreht, statt sich auf die EXIF-Orientation zu verlassen.
 */
object JpegNormalizer {

    private const val LEGACY_SENSOR_ROTATION = 90
    private const val REENCODE_QUALITY = 95

    /**
     * Dreht die Pixel um [rotationDegrees] abzüglich der festen
     * Sensor-Drehung von [LEGACY_SENSOR_ROTATION] Grad.
     */
    fun normalize(jpeg: ByteArray, rotationDegrees: Int, tmpDir: File): ByteArray =
        rotate(jpeg, rotationDegrees - LEGACY_SENSOR_ROTATION, tmpDir)

    /**
     * Dreht die Pixel um [rotationDegrees] abzüglich der Drehung der
     * Bedienoberfläche [uiRotation].
     */
    fun upright(jpeg: ByteArray, rotationDegrees: Int, uiRotation: Int, tmpDir: File): ByteArray =
        rotate(jpeg, rotationDegrees - uiRotation, tmpDir)

    private fun rotate(jpeg: ByteArray, degrees: Int, tmpDir: File): ByteArray {
        // Brings any value into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        val rotation = ((degrees % 360) + 360) % 360
        // Normal or undefined EXIF orientation means viewers show the pixels unchanged.
        val exifOrientation =
            ExifInterface(ByteArrayInputStream(jpeg))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        val alreadyUpright =
            exifOrientation == ExifInterface.ORIENTATION_NORMAL ||
                exifOrientation == ExifInterface.ORIENTATION_UNDEFINED

        // With no rotation the pixels stay as they are; only a non-normal EXIF tag is reset so
        // viewers do not rotate again.
        if (rotation == 0) {
            if (alreadyUpright) return jpeg
            return resetExifOrientation(jpeg, tmpDir)
        }
        // If decoding fails, the input is returned unchanged instead of throwing.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap may return the same instance; recycling it then would destroy the result.
        if (rotated !== bitmap) bitmap.recycle()
        // Re-encoding drops the EXIF data, so the rotated output carries no orientation tag.
        return ByteArrayOutputStream(jpeg.size).use { out ->
            rotated.compress(Bitmap.CompressFormat.JPEG, REENCODE_QUALITY, out)
            rotated.recycle()
            out.toByteArray()
        }
    }

    /**
     * Setzt die EXIF-Orientation auf normal. [ExifInterface] speichert über eine
     * Datei, daher als temporäre Datei, die danach wieder gelöscht wird.
     */
    private fun resetExifOrientation(jpeg: ByteArray, tmpDir: File): ByteArray {
        // The temporary file is deleted in finally, even when writing EXIF fails.
        val tmp = File.createTempFile("iris", ".jpg", tmpDir)
        return try {
            tmp.writeBytes(jpeg)
            ExifInterface(tmp).run {
                setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                saveAttributes()
            }
            tmp.readBytes()
        } finally {
            tmp.delete()
        }
    }
}
