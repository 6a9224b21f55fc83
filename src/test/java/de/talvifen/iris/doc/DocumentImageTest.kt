/*
 * Exercises page detection, Otsu thresholding and contrast enhancement on gray arrays built by
 * gray(), JPEG upright correction judged by pixel colours after decoding, and OrientationTracker
 * driven by fake accelerometer events under Robolectric. The photo test rotates a known two-colour
 * scene the way a turned sensor delivers it and expects the normalizer to undo that turn. The tilt
 * test registers a shadow accelerometer before start() and collects each reported orientation
 * class in order.
 */
package de.talvifen.iris.doc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Sensor
import android.hardware.SensorManager
import de.talvifen.iris.Phone
import de.talvifen.iris.camera.DeviceOrientation
import de.talvifen.iris.camera.JpegNormalizer
import de.talvifen.iris.camera.OrientationTracker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream

/** Rules under job 5 (page detection, threshold, enhancement), photo rotation and the tilt classes (job 17). */
@RunWith(RobolectricTestRunner::class)
class DocumentImageTest {
    /**
     * Gives one gray value per pixel, row by row; the weights 77+150+29 sum to 256, so after the
     * shift white stays 255 (256*255 shr 8) and black stays 0.
     */
    private fun gray(b: Bitmap) = IntArray(b.width * b.height).also {
        b.getPixels(it, 0, b.width, 0, 0, b.width, b.height)
        for (i in it.indices) it[i] = (77 * Color.red(it[i]) + 150 * Color.green(it[i]) + 29 * Color.blue(it[i])) shr 8
    }

    @Test fun pageThresholdAndEnhance() {
        // a tilted sheet: corners come back clockwise from top-left
        val q = floatArrayOf(80f, 30f, 250f, 60f, 230f, 220f, 60f, 190f)
        // A white quad on a dark gray background gives detectQuad a clear edge; each returned
        // corner may be off by at most 4 pixels.
        val b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        Canvas(b).drawPath(Path().apply { moveTo(q[0], q[1]); for (i in 1..3) lineTo(q[2 * i], q[2 * i + 1]) },
            Paint().apply { color = Color.WHITE })
        assertArrayEquals(q, DocumentImage.detectQuad(gray(b), 320, 240), 4f)
        // nothing to find: an even frame, a sliver, a frame too small
        assertNull(DocumentImage.detectQuad(IntArray(100 * 100) { 90 }, 100, 100))
        // Each row is bright only in its first 10 columns, a narrow strip along the left edge,
        // which must not count as a page.
        assertNull(DocumentImage.detectQuad(IntArray(100 * 100) { if (it % 100 < 10) 250 else 20 }, 100, 100))
        // A 7x7 frame is rejected even though it is bright throughout.
        assertNull(DocumentImage.detectQuad(IntArray(49) { 200 }, 7, 7))
        // With 30 values at 50 and 70 at 200, the threshold is expected at the lower class value,
        // 50.
        assertEquals(50, DocumentImage.otsu(IntArray(100) { if (it < 30) 50 else 200 }))
        // paper stays white, ink at 35 % of the paper turns black, 0.615 is mid grey
        assertArrayEquals(intArrayOf(255, 0, 127), DocumentImage.enhance(intArrayOf(200, 70, 123), intArrayOf(200, 200, 200)))
    }

    /**
     * The scene is 30x40 with red on top; turning it by -90 degrees yields a 40x30 raw JPEG like a
     * sensor mounted at 90 degrees would deliver.
     */
    @Test fun jpegTurnsUpright() {
        // red top, blue bottom, as the sensor (turned by 90°) sees it
        val scene = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE); Canvas(this).drawRect(0f, 0f, 30f, 20f, Paint().apply { color = Color.RED })
        }
        val raw = ByteArrayOutputStream().also {
            Bitmap.createBitmap(scene, 0, 0, 30, 40, Matrix().apply { postRotate(-90f) }, true)
                .compress(Bitmap.CompressFormat.JPEG, 95, it)
        }.toByteArray()
        val dir = Phone.app.cacheDir
        // Checks size and colours near the top (row 3) and bottom (row 36); the 200 bound
        // tolerates JPEG loss.
        fun upright(jpg: ByteArray) = BitmapFactory.decodeByteArray(jpg, 0, jpg.size).run {
            width == 30 && height == 40 && Color.red(getPixel(15, 3)) > 200 && Color.blue(getPixel(15, 36)) > 200
        }
        // Rotation 90 with a second argument of 0 must undo the -90 turn done above.
        assertTrue(upright(JpegNormalizer.upright(raw, 90, 0, dir)))
        assertTrue(upright(JpegNormalizer.normalize(raw, 180, dir)))
        // For rotation 90, normalize hands back the very same array, not a copy.
        assertSame(raw, JpegNormalizer.normalize(raw, 90, dir))
    }

    @Test fun tiltClasses() {
        val sm = Phone.app.getSystemService(SensorManager::class.java)
        // The sensor is added to the shadow SensorManager before start() so the tracker can find
        // an accelerometer.
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sm).addSensor(it) }
        val seen = ArrayList<DeviceOrientation>()
        val t = OrientationTracker(Phone.app) { seen.add(it) }
        t.start()
        // gravity (+9.81 on the axis pointing up) for a turn by 45° clockwise, 90° counter-clockwise and 90° clockwise;
        // each class is decided over 0.5 s
        for ((x, y) in listOf(-6.94f to 6.94f, 9.81f to 0f, -9.81f to 0f)) {
            // Z is 0, so the phone is held with its screen vertical and only the X/Y split decides
            // the class.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(x, y, 0f)).build())
            Phone.later(500)
        }
        t.stop()
        // Exactly three entries show one report per event; a 45 degree clockwise tilt already
        // counts as Landscape, and the two 90 degree turns give opposite classes.
        assertEquals(listOf(DeviceOrientation.Landscape, DeviceOrientation.InvertedLandscape, DeviceOrientation.Landscape), seen)
    }
}
