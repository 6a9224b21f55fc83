/*
 * Builds a PDF 1.4 document in memory with one page per JPEG, each page 595 pt wide and as tall as
 * the image's aspect ratio gives. The local obj helper records each object's byte offset before
 * writing it, and the cross-reference table is built from those offsets at the end. The JPEG bytes
 * are embedded unchanged as DCTDecode image XObjects.
 */
package de.talvifen.iris.doc

import java.io.ByteArrayOutputStream
import java.util.Locale

object PdfWriter {

    /** A4 Breite in Punkt. */
    private const val PAGE_WIDTH_PT = 595.0

    /**
     * Baut ein PDF aus JPEG-Seiten mit Original-Dimensionen ([Page]):
     * Jede Seite skaliert die JPEG-Aufloesung auf Breite 595 pt. Das
     * JPEG wird roh uebernommen (DCTDecode).
     */
    fun write(pages: List<Page>): ByteArray {
        require(pages.isNotEmpty()) { "Keine Seiten" }
        val out = ByteArrayOutputStream()
        val offsets = ArrayList<Int>()
        fun ascii(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun obj(num: Int, body: () -> Unit) {
            // Pads the offset list so an object number can be recorded out of order; any number
            // never written keeps offset 0.
            while (offsets.size < num) offsets.add(0)
            offsets[num - 1] = out.size()
            ascii("$num 0 obj\n"); body(); ascii("\nendobj\n")
        }
        ascii("%PDF-1.4\n")
        out.write(byteArrayOf(0x25, 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), 0x0A))

        // Objekt-Layout: 1 Catalog, 2 Pages, dann je Seite
        // 3+3i Page, 4+3i Content, 5+3i Image
        fun pg(i: Int) = 3 + i * 3

        obj(1) { ascii("<< /Type /Catalog /Pages 2 0 R >>") }
        obj(2) {
            ascii("<< /Type /Pages /Count ${pages.size} /Kids [")
            ascii(pages.indices.joinToString(" ") { "${pg(it)} 0 R" })
            ascii("] >>")
        }
        pages.forEachIndexed { i, p ->
            val w = PAGE_WIDTH_PT
            // Keeps the aspect ratio. For example, 1000×1414 px gives 595 × 1414 / 1000 = 841.33
            // pt.
            val h = PAGE_WIDTH_PT * p.height / p.width
            // The image is drawn in a unit square, so this matrix stretches it to fill the whole
            // page.
            val content = "q ${fmt(w)} 0 0 ${fmt(h)} 0 0 cm /Im0 Do Q".toByteArray(Charsets.US_ASCII)
            obj(pg(i)) {
                ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${fmt(w)} ${fmt(h)}] " +
                    "/Resources << /XObject << /Im0 ${pg(i) + 2} 0 R >> >> /Contents ${pg(i) + 1} 0 R >>")
            }
            obj(pg(i) + 1) {
                ascii("<< /Length ${content.size} >>\nstream\n"); out.write(content); ascii("\nendstream")
            }
            obj(pg(i) + 2) {
                ascii("<< /Type /XObject /Subtype /Image /Width ${p.width} /Height ${p.height} " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${p.jpeg.size} >>\nstream\n")
                out.write(p.jpeg); ascii("\nendstream")
            }
        }

        val xref = out.size()
        // The extra entry is the required free object 0.
        ascii("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        for (o in offsets) ascii(String.format("%010d 00000 n \n", o))
        ascii("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /**
     * Locale.ROOT keeps a decimal point, because a comma would break the PDF number syntax.
     */
    private fun fmt(v: Double) = String.format(Locale.ROOT, "%.2f", v)

    /** Eine Seite: JPEG-Rohdaten plus Original-Dimensionen in Pixeln. */
    class Page(val jpeg: ByteArray, val width: Int, val height: Int)
}
