/*
 * Checks the photo queue end to end. Photos taken on the phone wait in app.store until a desktop
 * client collects them, either over v2 (poll, then ack) or over v1 (one request that also removes
 * the item). The scene is a portrait picture, red over blue, so pixel colours show whether a photo
 * came out upright, in the sensor's landscape form or turned with the phone. Items of another
 * patient can be moved to the current patient or discarded through the info label and its dialogs.
 * The last test checks that queued files hold no plain photo, name or code, survive a new IrisApp
 * over the same folder, and that old or corrupt entries are dropped at start.
 */
package de.talvifen.iris

import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.KeyEvent
import android.view.View
import de.talvifen.iris.Phone.app
import de.talvifen.iris.Phone.text
import de.talvifen.iris.Phone.until
import de.talvifen.iris.protocol.IrisProtocol
import de.talvifen.iris.queue.ItemStore
import de.talvifen.iris.queue.QueueCrypto
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64

/** Jobs 2, 3, 8, 9, 17: photos over v2 and v1, other patients' items, queue keeping, photos of a turned phone. */
@RunWith(RobolectricTestRunner::class)
class PhotoQueueTest {
    @After fun tearDown() = Phone.stop()

    /** The scene as seen upright: red top half, blue bottom half. */
    private fun scene() = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply {
        // At 300x400, an upright copy is taller than wide, and the red-blue boundary lies at
        // y=200.
        eraseColor(Color.BLUE)
        Canvas(this).drawRect(0f, 0f, 300f, 200f, Paint().apply { color = Color.RED })
    }

    private fun decode(jpg: ByteArray) = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
    /**
     * The colour thresholds are loose because JPEG compression shifts pure colours a little.
     */
    private fun red(c: Int) = Color.red(c) > 200 && Color.blue(c) < 60
    private fun blue(c: Int) = Color.blue(c) > 200 && Color.red(c) < 60

    /**
     * Builds a small green JPEG for items put straight into the store; the tests only compare its
     * bytes.
     */
    private fun jpeg() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Takes two photos, one with the button and one with volume-up. One poll returns the first
     * with pending 2, and a single ack leaves one item in the store.
     */
    @Test fun photoOverV2() {
        val a = Phone.start(scene = scene()).get()
        V2Client().use { c ->
            c.poll(7, "Muster Max")
            // The first poll names the patient, and the status label shows the name once the
            // server has handed it to the UI.
            until { text(a, R.id.lblStatus) == "Muster Max" }
            assertEquals(Phone.str(R.string.mode_photo), text(a, R.id.lblMode))
            Phone.click(a, R.id.btnTakePicture)
            // Also waits for the button to be enabled again, so the volume-up capture does not
            // start while it is disabled.
            until(30_000) { app.store.size == 1 && a.findViewById<View>(R.id.btnTakePicture).isEnabled }
            a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
            until(30_000) { app.store.size == 2 }
            val r = c.poll(7, "Muster Max")
            val item = r.getJSONObject("item")
            assertEquals("photo", item.getString("kind"))
            assertEquals("main", item.getString("lens"))
            assertEquals(2, r.getInt("pending"))
            assertEquals(IrisProtocol.sha256Hex(c.payload), item.getString("sha256"))
            val b = decode(c.payload)
            // The picture is upright even though the sensor is turned by 90: portrait, with red at
            // a quarter of the height and blue at three quarters.
            assertTrue(b.height > b.width)
            assertTrue(red(b.getPixel(b.width / 2, b.height / 4)) && blue(b.getPixel(b.width / 2, b.height * 3 / 4)))
            val id = item.getString("itemId")
            // The first ack removes the item and returns true; the second finds nothing and
            // returns false.
            assertTrue(c.ack(id))
            assertFalse(c.ack(id))
            assertEquals(1, app.store.size)
        }
    }

    /**
     * The v1 text gives fields after PAT separated by '|'. The name here contains a '|', and the
     * status label shows the whole name, so the name runs up to the patId field.
     */
    @Test fun photoOverV1AndParseRules() {
        val a = Phone.start(scene = scene()).get()
        val pat = "78042|PAT|patName:Muster|Max|patId:7" // "|" inside the name
        V1Client().use { c ->
            assertEquals("NOIMG", String(c.request(pat)))
            until { text(a, R.id.lblStatus) == "Muster|Max" }
            Phone.click(a, R.id.btnTakePicture)
            until(30_000) { app.store.size == 1 }
            // The v1 reply is the patient id, then Rota: with a three-digit orientation code, then
            // the JPEG in Base64 straight after it.
            val r = String(c.request(pat), Charsets.US_ASCII)
            assertTrue(r.startsWith("7|Rota:000"))
            // legacy form: the sensor's landscape picture, scene top to the left
            val b = decode(Base64.getDecoder().decode(r.removePrefix("7|Rota:000")))
            assertTrue(b.width > b.height)
            assertTrue(red(b.getPixel(b.width / 4, b.height / 2)) && blue(b.getPixel(b.width * 3 / 4, b.height / 2)))
            // A v1 fetch removes the item at once; v1 has no ack.
            assertEquals(0, app.store.size)
            assertEquals("NOIMG", String(c.request(pat)))
            assertEquals("NOIMG", String(c.request("78042|ABC|x"))) // unknown header
            // no id: reported, connection closed
            assertThrows(IOException::class.java) { c.request("78042|PAT|patName:Muster|patId:") }
        }
        // The malformed request is logged under IrisApp.TAG. This is checked after use has closed
        // the client.
        assertTrue(ShadowLog.getLogsForTag(IrisApp.TAG).any { it.msg == "Protokollfehler v1" })
    }

    /**
     * The accelerometer is added before the activity starts, so it exists when the app looks for
     * sensors.
     */
    @Test fun photoOfPhoneTurnedClockwise() {
        val sm = app.getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sm).addSensor(it) }
        val a = Phone.start(scene = scene()).get()
        // top edge to the right, left edge up
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, floatArrayOf(-9.81f, 0f, 0f)).build())
        // Advances the looper clock by a second, so delayed work from the sensor event runs before
        // the photo is taken.
        Phone.later(1_000)
        V2Client().use { c ->
            c.poll(7, "Muster")
            until { text(a, R.id.lblStatus) == "Muster" }
            Phone.click(a, R.id.btnTakePicture)
            until(30_000) { app.store.size == 1 }
            // upright for the turned phone: the scene's top edge (red) on the right
            c.poll(7, "Muster")
            val b = decode(c.payload)
            assertTrue(b.width > b.height)
            assertTrue(blue(b.getPixel(b.width / 4, b.height / 2)) && red(b.getPixel(b.width * 3 / 4, b.height / 2)))
        }
        // the same photo, not acknowledged, over v1: its orientation code
        V1Client().use { assertTrue(String(it.request("78042|PAT|patName:Muster|patId:7")).startsWith("7|Rota:090")) }
    }

    /**
     * A queued item of patient 1 shows as a hint while patient 2 is polled. The positive answer
     * moves it to patient 2; the negative answer asks again and then discards it.
     */
    @Test fun otherPatientsItemsAssignedOrDiscarded() {
        val a = Phone.start().get()
        val other = Phone.str(R.string.items_other_patient, 1)
        // Added straight to the store, so it belongs to another patient than the one polled next.
        app.store.addPhoto(1, "Alt", jpeg(), 0, "000", 0, "main")
        V2Client().use { c ->
            c.poll(2, "Neu")
            until { text(a, R.id.lblInfo) == other }
            Phone.click(a, R.id.lblInfo)
            assertEquals(Phone.str(R.string.items_other_question, 1, "Neu"), Phone.dialogMessage())
            Phone.press(DialogInterface.BUTTON_POSITIVE)
            // After the move, the item counts for patient 2 and the next poll delivers it with
            // patId 2.
            until { app.store.countFor(2) == 1 }
            val item = c.poll(2, "Neu").getJSONObject("item")
            assertEquals(2L, item.getLong("patId"))
            assertTrue(c.ack(item.getString("itemId")))

            // An item added while the client stays connected brings the hint back without a new
            // poll.
            app.store.addPhoto(1, "Alt", jpeg(), 0, "000", 0, "main")
            until { text(a, R.id.lblInfo) == other }
            Phone.click(a, R.id.lblInfo)
            // The negative button does not discard at once; it opens a confirmation whose positive
            // button deletes the item.
            Phone.press(DialogInterface.BUTTON_NEGATIVE)
            assertEquals(Phone.str(R.string.items_discard_confirm, 1), Phone.dialogMessage())
            Phone.press(DialogInterface.BUTTON_POSITIVE)
            until { app.store.size == 0 }
        }
    }

    /**
     * Queues a fresh photo and an expired code item, checks the files for plain content and plants
     * a corrupt pair. A second IrisApp over the same folder then toasts one discarded item and
     * keeps only the fresh photo, byte for byte.
     */
    @Test fun queueSurvivesRestartEncryptedAndExpires() {
        val a = Phone.start().get()
        val dir = File(app.filesDir, "queue")
        val jpg = jpeg()
        val kept = app.store.addPhoto(7, "Muster", jpg, 0, "000", 0, "main")
        // an item 30 min old, written over the same folder
        val same = object : ItemStore.Converter {
            override fun legacy(raw: ByteArray, item: ItemStore.Item) = raw
            override fun upright(raw: ByteArray, item: ItemStore.Item) = raw
        }
        // Its clock runs MAX_AGE_MS plus one second behind, so the code item is already past the
        // maximum age when written.
        ItemStore(dir, same, QueueCrypto(app), clock = { System.currentTimeMillis() - IrisApp.MAX_AGE_MS - 1000 })
            .addCode(7, "Muster", "qr", "alt")
        // Takes the first 32 JPEG bytes as ISO-8859-1, one char per byte, so any file holding a
        // plain copy of the photo contains this string.
        val head = String(jpg.copyOf(32), Charsets.ISO_8859_1)
        for (f in dir.listFiles()!!) String(f.readBytes(), Charsets.ISO_8859_1).let {
            // Neither the photo's start, the key patName nor the code text may appear in any queue
            // file, covering both data and metadata.
            assertFalse(f.name, it.contains(head) || it.contains("patName") || it.contains("alt"))
        }
        File(dir, "bad.json").writeText("{\"id\":\"bad\"}") // not encrypted: corrupt
        // A raw file sits next to the corrupt json, to check that both are deleted together.
        File(dir, "bad.raw").writeBytes(jpg)

        // restart: a new IrisApp over the same files
        val app2 = IrisApp()
        // attachBaseContext is protected, so reflection gives app2 the running app's base context
        // and with it the same files directory.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(app2, app.baseContext)
        app2.onCreate()
        // app2 reports to the existing activity, where the discard toast is then awaited.
        app2.uiListener = a
        until { Phone.toast() == a.resources.getQuantityString(R.plurals.items_discarded, 1, 1) }
        assertEquals(1, app2.store.size)
        // next() for patient 7, accepting both kinds, still returns the kept photo, so the expired
        // code item is gone.
        val item = app2.store.next(7, listOf("photo", "code"))!!
        assertEquals(kept.id, item.id)
        // The RAW form gives back the original bytes exactly.
        assertArrayEquals(jpg, app2.store.payload(item, ItemStore.Form.RAW))
        assertFalse(File(dir, "bad.json").exists() || File(dir, "bad.raw").exists())
    }
}
