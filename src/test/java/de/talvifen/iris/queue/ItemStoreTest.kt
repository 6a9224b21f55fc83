/*
 * Tests ItemStore in a temporary folder with a converter that counts its calls, so the tests can
 * tell a freshly built variant from one read from disk. Opening a second store on the same folder
 * shows what survives a reload: cached variants, the sequence counter, reassignments, and which
 * files loading drops.
 */
package de.talvifen.iris.queue

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** ItemStore rules the queue jobs rest on (order, cached variants, reload, orphans). */
class ItemStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private var made = 0
    private val conv = object : ItemStore.Converter {
        // Legacy appends byte 1 and upright byte 2, so a payload shows which variant it is, while
        // made counts cache misses.
        override fun legacy(raw: ByteArray, item: ItemStore.Item) = raw + 1.also { made++ }.toByte()
        override fun upright(raw: ByteArray, item: ItemStore.Item) = raw + 2.also { made++ }.toByte()
    }
    private val kinds = listOf("photo", "code", "document")

    @Test fun orderAndCachedVariants() {
        val s = ItemStore(tmp.root, conv)
        // Items get seq 1, 2 and 3 across both owners.
        val p = s.addPhoto(1, "A", byteArrayOf(9), 90, "000", 0, "main")
        val c = s.addCode(1, "A", "qr", "txt")
        s.addPhoto(2, "B", byteArrayOf(8), 90, "000", 0, "main")
        // next returns the oldest item of that owner among the listed kinds; a kind filter skips
        // the older photo.
        assertEquals(p.id, s.next(1, kinds)!!.id)
        assertEquals(c.id, s.next(1, listOf("code"))!!.id)
        assertNull(s.next(3, kinds))
        repeat(2) {
            assertArrayEquals(byteArrayOf(9, 1), s.payload(p, ItemStore.Form.LEGACY))
            assertArrayEquals(byteArrayOf(9, 2), s.payload(p, ItemStore.Form.UPRIGHT))
        }
        assertArrayEquals(byteArrayOf(9), s.payload(p, ItemStore.Form.RAW))
        assertArrayEquals("txt".toByteArray(), s.payload(c, ItemStore.Form.UPRIGHT)) // codes: always raw
        // One legacy and one upright build; the second round, RAW and code payloads call no
        // converter.
        assertEquals(2, made)
        // after a reload the variants still come from the cache, seq continues after the largest
        val r = ItemStore(tmp.root, conv)
        assertArrayEquals(byteArrayOf(9, 1), r.payload(r.get(p.id)!!, ItemStore.Form.LEGACY))
        assertEquals(2, made)
        // Seq continues after the largest stored value, 3.
        assertEquals(4L, r.addCode(1, "A", "qr", "y").seq)
        // reassign keeps the order and is written through
        assertEquals(1, r.reassignOther(1, "A"))
        assertEquals(listOf(1L, 2L, 3L, 4L), generateSequence { r.next(1, kinds)?.also { r.remove(it.id) } }.map { it.seq }.toList())
        assertFalse(r.remove(p.id))
        // Removing every item also deletes its cached variant files.
        assertEquals(0, tmp.root.listFiles()!!.size)
    }

    @Test fun loadDropsBrokenItemsAndOrphans() {
        val s = ItemStore(tmp.root, conv)
        val p = s.addPhoto(1, "A", byteArrayOf(9), 90, "000", 0, "main")
        val lost = s.addCode(1, "A", "qr", "x")
        s.reassignOther(2, "B")
        File(tmp.root, "${lost.id}.raw").delete() // metadata without payload
        File(tmp.root, "gone.v1").writeText("v")   // variant without metadata
        File(tmp.root, "bad.json").writeText("{")  // unreadable metadata
        File(tmp.root, "bad.raw").writeText("r")
        File(tmp.root, "${p.id}.v2.tmp").writeText("t")
        val r = ItemStore(tmp.root, conv)
        // The code item lost its payload, so only the photo loads, still with the owner it was
        // reassigned to.
        assertEquals(1, r.size)
        assertEquals("B", r.next(2, kinds)!!.patName)
        assertEquals(setOf("${p.id}.json", "${p.id}.raw"), tmp.root.list()!!.toSet())
    }
}
