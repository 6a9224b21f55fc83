package de.talvifen.iris.camera

import android.graphics.BitmapFactory
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import de.talvifen.iris.Phone
import de.talvifen.iris.camera.PictureResolution.MAX
import de.talvifen.iris.camera.PictureResolution.MP3
import de.talvifen.iris.camera.PictureResolution.MP5
import de.talvifen.iris.camera.PictureResolution.MP6
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CameraController's resolution rules against the sensor's largest 4:3 JPEG size. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    /** A controller on one back camera of [max] (none: camera not read yet). */
    private fun controller(max: Size?): CameraController {
        // Its lifecycle is never moved on from its first state.
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
        val c = CameraController(Phone.app, owner, PreviewView(Phone.app))
        if (max == null) return c
        // Drops the camera of the previous call; the first call has none, hence runCatching.
        runCatching { shadowOf(Phone.app.getSystemService(CameraManager::class.java)).removeCamera("0") }
        Phone.addCamera(max = max)
        // start() reads the camera; idle() lets that reading finish.
        return c.also { it.start(); Phone.idle() }
    }

    @Test fun resolutionRules() {
        // sensor not read yet: not capped, "max" without a size
        val none = controller(null)
        assertFalse(none.capped)
        assertEquals("max", none.label(MAX))

        // capped 8 MP sensor: 8 MP lies within 5 % of max, so max stands for it and is the default
        val capped = controller(Size(3264, 2448))
        assertEquals(listOf(MP3, MP5, MP6, MAX), capped.offeredResolutions())
        assertEquals(MAX, capped.defaultResolution)
        assertEquals("3264x2448 (8,0MP)", capped.label(MAX))

        // 24 MP: all fixed sizes, no max; a stored max falls back to 6 MP pictures
        val full = controller(Size(5632, 4224))
        assertEquals(PictureResolution.entries - MAX, full.offeredResolutions())
        assertEquals(MP6, full.defaultResolution)
        full.resolution = MAX
        var jpeg: ByteArray? = null
        // The error callback rethrows, so a failed capture fails the test.
        full.takePicture({ b, _ -> jpeg = b }, { throw it })
        Phone.until { jpeg != null }
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg!!.size, o)
        assertEquals(MP6.size, Size(o.outWidth, o.outHeight))
    }
}
