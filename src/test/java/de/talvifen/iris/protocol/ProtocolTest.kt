/*
 * Checks the frame format of IrisProtocol and the request rules of ScanBroker. Frames are written
 * to a byte array and read back; broken frames are built by hand from the magic tag, a header
 * length, header bytes and a trailing int, and the test checks which exception readFrame throws.
 * The broker test counts onChanged calls to tell which updates count as a change and whether
 * queued scans survive one.
 */
package de.talvifen.iris.protocol

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

class ProtocolTest {
    /**
     * DataOutputStream writes straight through to the byte buffer, so the bytes are complete
     * without a flush.
     */
    private fun bytes(f: DataOutputStream.() -> Unit) =
        ByteArrayOutputStream().also { DataOutputStream(it).f() }.toByteArray()

    private fun read(b: ByteArray) = IrisProtocol.readFrame(DataInputStream(ByteArrayInputStream(b)))

    /**
     * Null when the frame parses, otherwise the exception readFrame threw.
     */
    private fun fails(b: ByteArray) = runCatching { read(b) }.exceptionOrNull()

    @Test fun framing() {
        val frame = bytes { IrisProtocol.writeFrame(this, JSONObject().put("cmd", "hello"), byteArrayOf(1, 2)) }
        val input = DataInputStream(ByteArrayInputStream(frame))
        assertEquals("hello", IrisProtocol.readFrame(input)!!.cmd)
        assertNull(IrisProtocol.readFrame(input)) // clean end between frames

        val m = IrisProtocol.MAGIC
        // A tag that is not MAGIC is rejected before anything else is read.
        assertTrue(fails(bytes { write("IRS1".toByteArray()); writeInt(2) }) is IrisProtocol.ProtocolException)
        // A header length of 1 and one above MAX_HEADER_BYTES are both out of range.
        assertTrue(fails(bytes { write(m); writeInt(1) }) is IrisProtocol.ProtocolException)
        assertTrue(fails(bytes { write(m); writeInt(IrisProtocol.MAX_HEADER_BYTES + 1) }) is IrisProtocol.ProtocolException)
        // A 3-byte header "abc" is not a JSON object.
        assertTrue(fails(bytes { write(m); writeInt(3); write("abc".toByteArray()); writeInt(0) }) is IrisProtocol.ProtocolException)
        // A frame cut short is an EOFException, unlike the null at a clean end; even a cut inside
        // the magic counts as truncated.
        assertTrue(fails(frame.copyOf(frame.size - 1)) is EOFException)
        assertTrue(fails(frame.copyOf(2)) is EOFException)
    }

    @Test fun scanBrokerRules() {
        val b = ScanBroker()
        var changes = 0
        b.setOnChanged { changes++ }
        assertFalse(b.add("qr", "x")) // no request
        val any = ScanBroker.Request("A", "", emptySet(), "PC1")
        b.update(any)
        // An equal copy of the active request is not a change, so changes stays 1.
        b.update(any.copy())
        assertEquals(1, changes)
        assertTrue(b.add("code128", "c1")) // empty set allows every format
        // Restricting to qr is the second change; formats outside the set are then refused.
        b.update(ScanBroker.Request("B", "", setOf("qr"), "PC1"))
        assertEquals(2, changes)
        assertFalse(b.add("ean13", "e"))
        assertTrue(b.add("qr", "q"))
        // Switching back is the third change and drops the queued "q".
        b.update(any)
        assertNull(b.next("A")) // dropped with the change
        assertNull(b.next("B"))
        b.update(null)
        assertEquals(4, changes)
        assertNull(b.active())
    }
}
