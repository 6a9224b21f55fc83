/*
 * Runs the document workflow end to end on a Robolectric phone. A V2Client poll asking for
 * documents switches the app into document mode. Each picture taken of a synthetic scene opens the
 * corner screen, and accepted pages come back as a PDF item on a later poll. Each scene is a drawn
 * bitmap whose white rectangle gives known corners and aspect ratios to compare against. The first
 * test checks the detected corners, the page count, the page geometry and the PDF cross-reference
 * table. The second checks retake, cancel, and that pages are sent when the patient changes or
 * document mode ends.
 */
package de.talvifen.iris

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.camera.core.CameraSensor
import de.talvifen.iris.Phone.click
import de.talvifen.iris.Phone.shown
import de.talvifen.iris.Phone.str
import de.talvifen.iris.Phone.text
import de.talvifen.iris.Phone.until
import de.talvifen.iris.doc.CornerView
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5: document pages through the camera, the corner screen and a PDF in the next poll. */
@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    /**
     * Runs after each test, including one that failed.
     */
    @After fun tearDown() = Phone.stop()

    /** A white sheet spanning [l,t]..[r,b] (in 1/10 of the 300x400 scene) on a dark desk. */
    private fun sheet(l: Int, t: Int, r: Int, b: Int) = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply {
        // Dark background so the white sheet stands out. For example, sheet(6, 5, 24, 35) fills
        // pixels 60..240 by 50..350 of the 300x400 bitmap.
        eraseColor(Color.rgb(40, 40, 40))
        Canvas(this).drawRect(l * 10f, t * 10f, r * 10f, b * 10f, android.graphics.Paint().apply { color = Color.WHITE })
    }

    private fun open(a: MainActivity, c: V2Client) {
        c.poll(5, "Muster", listOf("document")); until { text(a, R.id.lblMode) == str(R.string.mode_document) }
    }

    private fun shoot(a: MainActivity) { click(a, R.id.btnTakePicture); until { shown(a, R.id.screenDoc) } }

    /**
     * Waits until the mode label shows the page-count string for n pages.
     */
    private fun pages(a: MainActivity, n: Int) = until { text(a, R.id.lblMode) == str(R.string.mode_document_pages, n) }

    private fun docItem(c: V2Client) = run {
        var item: org.json.JSONObject? = null
        // Repeats the poll until the answer holds an item object. optJSONObject gives null while
        // there is none.
        until { item = c.poll(5, "Muster", listOf("document")).optJSONObject("item"); item != null }
        item!!
    }

    /**
     * The toast text expected after one document has gone to PC1.
     */
    private fun sent() = Phone.app.resources.getQuantityString(R.plurals.doc_sent, 1, 1, "PC1")

    @Test fun twoPagesComeBackAsPdf() {
        val a = Phone.start(scene = sheet(6, 5, 24, 35)).get()
        V2Client().use { c ->
            open(a, c)
            shoot(a)
            // the picture is 3000x4000 upright: the sheet's corners scaled by 10
            val q = a.findViewById<CornerView>(R.id.cornerView).corners
            // The order is top-left, top-right, bottom-right, bottom-left, with a tolerance of 50
            // px. For example, scene point (60, 50) becomes (600, 500).
            assertArrayEquals(floatArrayOf(600f, 500f, 2400f, 500f, 2400f, 3500f, 600f, 3500f), q, 50f)
            click(a, R.id.btnDocAccept)
            pages(a, 1)
            // Page two uses a sheet 24 wide by 20 high, so its aspect ratio differs from page one.
            CameraSensor.scene = sheet(3, 10, 27, 30)
            shoot(a)
            click(a, R.id.btnDocDone)
            val item = docItem(c)
            assertEquals("document", item.getString("kind"))
            assertEquals(2, item.getInt("pages"))
            val pdf = c.payload
            Loader.loadPDF(pdf).use { d ->
                assertEquals(2, d.numberOfPages)
                // single throws unless the page holds exactly one image.
                val ratios = d.pages.map { p ->
                    val im = p.resources.xObjectNames.map { p.resources.getXObject(it) }.single() as PDImageXObject
                    // Every page is 595 points wide, and its height follows the image's aspect.
                    // For example, a ratio of 30/18 gives 595*30/18 ≈ 991.7 points.
                    assertEquals(595f, p.mediaBox.width, 0.01f)
                    assertEquals(595f * im.height / im.width, p.mediaBox.height, 0.01f)
                    im.height.toFloat() / im.width
                }
                // Page one's sheet spans 18 by 30 tenths (6..24, 5..35), and page two's spans 24
                // by 20 (3..27, 10..30).
                assertEquals(30f / 18, ratios[0], 0.03f)
                assertEquals(20f / 24, ratios[1], 0.03f)
            }
            // every xref entry points at its "N 0 obj"
            val s = String(pdf, Charsets.ISO_8859_1)
            // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
            // startxref is followed by the offset of the xref keyword.
            val xref = Regex("startxref\n(\\d+)").find(s)!!.groupValues[1].toInt()
            // matchAt requires the table to start exactly at that offset. n counts the entries,
            // including free entry 0.
            val n = Regex("xref\n0 (\\d+)\n").matchAt(s, xref)!!.groupValues[1].toInt()
            // "xref\n" is 5 bytes, so xref+5 starts the subsection line "0 n". first lies just
            // past that line's newline, where entry 0 begins.
            val first = s.indexOf('\n', xref + 5) + 1
            // Eight objects besides the free entry.
            assertEquals(8, n - 1)
            for (k in 1 until n) {
                // Each entry is 20 bytes and starts with a 10-digit offset, as PDF requires, so
                // entry k starts at first+20k.
                val off = s.substring(first + 20 * k, first + 20 * k + 10).toInt()
                assertEquals("$k 0 obj", s.substring(off, off + "$k 0 obj".length))
            }
        }
    }

    @Test fun retakeCancelAndSendingOnChange() {
        val a = Phone.start(scene = sheet(6, 5, 24, 35)).get()
        V2Client().use { c ->
            open(a, c)
            shoot(a)
            // Retake leaves the corner screen without adding a page.
            click(a, R.id.btnDocRetake)
            assertEquals(false, shown(a, R.id.screenDoc))
            shoot(a); click(a, R.id.btnDocAccept); pages(a, 1)
            // Cancel asks for confirmation. After the positive press, the mode label loses its
            // page count.
            click(a, R.id.btnDocCancel); Phone.press(android.content.DialogInterface.BUTTON_POSITIVE)
            assertEquals(str(R.string.mode_document), text(a, R.id.lblMode))
            // a patient change sends the pages taken so far to their patient
            shoot(a); click(a, R.id.btnDocAccept); pages(a, 1)
            // Polling with patient 6 instead of 5 counts as a patient change.
            c.poll(6, "Other", listOf("document")); until { Phone.toast() == sent() }
            // The item sent for the change holds the single page and is acknowledged by its
            // itemId.
            c.ack(docItem(c).also { assertEquals(1, it.getInt("pages")) }.getString("itemId"))
            // so does document mode going off
            shoot(a); click(a, R.id.btnDocAccept); pages(a, 1)
            // A poll asking only for photos ends document mode. The wait succeeds once the toast
            // has shown and the store holds one item for patient 5.
            c.poll(5, "Muster", listOf("photo")); until { Phone.toast() == sent() && Phone.app.store.countFor(5) == 1 }
        }
    }
}
