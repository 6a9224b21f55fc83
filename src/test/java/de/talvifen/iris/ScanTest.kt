/*
 * Checks code scanning over v2 and what happens when a client falls silent. A poll carrying a scan
 * request puts the phone in scan mode with the hint as mode label and the shutter hidden. The fake
 * sensor is then given code pictures, and a matching code waits as a code item that the next poll
 * delivers with the scan id. A code of the wrong format only brings a toast, and a code already
 * sent is not sent again. Without further polls, the scan, the document wish and the patient
 * status end after a few seconds.
 */
package de.talvifen.iris

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSensor
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import de.talvifen.iris.Phone.app
import de.talvifen.iris.protocol.IrisProtocol
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4 (code scan, v2) and job 16 (connection lost). */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @After fun tearDown() = Phone.stop()

    /**
     * Fills the pixels row by row: index i lies at column i % width and row i / width, black where
     * the matrix bit is set.
     */
    private fun pic(m: BitMatrix): Bitmap = Bitmap.createBitmap(
        IntArray(m.width * m.height) { if (m[it % m.width, it / m.width]) Color.BLACK else Color.WHITE },
        m.width, m.height, Bitmap.Config.ARGB_8888)

    // formats in upper case: IrisServer lower-cases them
    private val scan = JSONObject().put("id", "S1").put("hint", "Etikett scannen").put("formats", JSONArray(listOf("QR")))

    private fun V2Client.pollScan() = poll(7, "Muster", listOf("photo", "document"), scan)

    @Test fun codeGoesOutWithNextPoll() {
        val a = Phone.start().get()
        V2Client().use { c ->
            assertEquals("badRequest", c.call(JSONObject().put("cmd", "poll")).getString("error"))
            assertEquals("unknownCmd", c.call(JSONObject().put("cmd", "nope")).getString("error"))
            c.pollScan()
            Phone.until { Phone.text(a, R.id.lblMode) == "Etikett scannen" }
            assertFalse(Phone.shown(a, R.id.btnTakePicture))

            CameraSensor.scene = pic(MultiFormatWriter().encode("ABC-123", BarcodeFormat.CODE_128, 300, 400))
            // Code 128 is not among the requested formats, so the toast names the client and the
            // hint, and no item is queued.
            Phone.until(30_000) { Phone.toast() == Phone.str(R.string.scan_wrong_format, "PC1", "Etikett scannen") }
            assertFalse(c.pollScan().has("item"))

            CameraSensor.scene = pic(QRCodeWriter().encode("Fall 4711", BarcodeFormat.QR_CODE, 300, 400))
            var item: JSONObject? = null
            // Keeps polling, because the code is found on a camera thread some time after the
            // scene changes; optJSONObject is null until then.
            Phone.until(30_000) { item = c.pollScan().optJSONObject("item"); item != null }
            val i = item!!
            assertEquals("code", i.getString("kind"))
            assertEquals("qr", i.getString("format"))
            assertEquals("S1", i.getString("scanId"))
            assertArrayEquals("Fall 4711".toByteArray(), c.payload)
            assertEquals(IrisProtocol.sha256Hex(c.payload), i.getString("sha256"))
            assertTrue(c.ack(i.getString("itemId")))
            assertFalse(c.ack(i.getString("itemId")))

            // past the scanner's 5 s repeat filter the same code is seen again: not sent twice
            Phone.later(6_000)
            Phone.until(30_000) { Phone.toast() == Phone.str(R.string.scan_already_sent) }
            assertFalse(c.pollScan().has("item"))
        }
    }

    /**
     * No poll follows the scan poll. At 7 s of looper time the patient is still shown; by 8 s the
     * connection counts as lost, the scan and the document wish end, and the photo button returns.
     */
    @Test fun silenceEndsScanAndDocumentMode() {
        val a = Phone.start().get()
        V2Client().use { c ->
            c.pollScan()
            Phone.until { Phone.text(a, R.id.lblMode) == "Etikett scannen" }
            assertTrue(app.documentWanted)
            Phone.later(7_000)
            assertEquals("Muster", Phone.text(a, R.id.lblStatus))
            Phone.later(1_000)
            // Either status text is accepted, depending on the hotspot state, which this test does
            // not set.
            assertTrue(Phone.text(a, R.id.lblStatus) in setOf(Phone.str(R.string.no_connection), Phone.str(R.string.hotspot_off)))
            assertNull(app.scans.active())
            assertFalse(app.documentWanted)
            assertTrue(Phone.shown(a, R.id.btnTakePicture))
            assertFalse(Phone.shown(a, R.id.lblMode))
        }
    }
}
