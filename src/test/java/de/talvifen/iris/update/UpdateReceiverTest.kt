package de.talvifen.iris.update

import de.talvifen.iris.update.UpdateReceiver.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

/** Rules of the update reception (job 6) that the app tests do not reach. */
class UpdateReceiverTest {
    @get:Rule val tmp = TemporaryFolder()

    private val file = ByteArray(10) { it.toByte() }
    private val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file))
    /**
     * A well-formed 64-digit hex checksum that does not match file.
     */
    private val other = "ab".repeat(32)
    /**
     * By default the own version is 100 and the verifier returns null, which counts as no
     * objection.
     */
    private fun rx(dir: File = tmp.root, own: Long = 100, verifier: (File) -> String? = { null }) = UpdateReceiver(dir, own, verifier)

    @Test fun offerRules() {
        val r = rx()
        // offer answers with the offset to resume at and an error text; the offset is null on
        // refusal, and the text is empty on acceptance. A version equal to the own one is refused.
        assertEquals(null to "notNewer", r.offer(100, 10, sha))
        assertEquals(null to "size", r.offer(101, 0, sha))
        assertEquals(null to "size", r.offer(101, UpdateReceiver.MAX_APK_BYTES + 1, sha))
        assertEquals(null to "sha256", r.offer(101, 10, "xyz"))
        // the checksum is taken in any case and resumes at the bytes received
        assertEquals(0L to "", r.offer(101, 10, sha.uppercase()))
        assertTrue(r.data(sha, 0, file.copyOf(4)).ok)
        assertEquals(4L to "", r.offer(101, 10, sha))
        // same checksum, other size: from the start
        assertEquals(0L to "", r.offer(101, 11, sha))
        assertEquals(0L to "", r.offer(101, 10, sha))
        assertTrue(r.data(sha, 0, file).ok)
        assertEquals(State.READY, r.status.state)
        // A ready file reports its full size, so nothing is sent again.
        assertEquals(10L to "", r.offer(101, 10, sha))
        // another file discards the ready one
        assertEquals(0L to "", r.offer(102, 10, other))
        assertFalse(r.apkFile.exists())
    }

    @Test fun dataRules() {
        // The verifier throws until objection is replaced at the end.
        var objection: () -> String? = { throw IllegalStateException("kaputt") }
        val r = rx { objection() }
        assertEquals("noOffer", r.data(sha, 0, file).error)
        r.offer(101, 10, sha)
        assertEquals("noOffer", r.data(other, 0, file).error)
        // The offset must equal the bytes received so far, which is 0 here.
        assertEquals("offset", r.data(sha, 3, file).error)
        // overrun wipes the part but the same file may be offered again
        assertEquals("badRequest", r.data(sha, 0, file + 1).error)
        assertEquals(State.FAILED to sha, r.status.state to r.status.sha256)
        assertEquals(0L to "", r.offer(101, 10, sha))
        // Offering again starts from an empty part file.
        assertEquals(0L, File(tmp.root, "update.part").length())
        // wrong checksum
        r.offer(101, 10, other)
        r.data(other, 0, file)
        assertEquals(State.FAILED to "Pruefsumme falsch", r.status.state to r.status.message)
        assertFalse(File(tmp.root, "update.part").exists())
        // a verifier that throws rejects; the rejection sticks until reset
        r.offer(101, 10, sha)
        r.data(sha, 0, file)
        assertEquals("rejected: kaputt", r.status.message)
        assertFalse(r.apkFile.exists())
        assertEquals(null to "rejected: kaputt", r.offer(101, 10, sha))
        r.reset()
        objection = { null }
        assertEquals(0L to "", r.offer(101, 10, sha))
    }

    @Test fun restoreRules() {
        val part = File(tmp.root, "update.part")
        rx().apply { offer(101, 10, sha); data(sha, 0, file.copyOf(4)) }
        // after a crash: resume at the length on disk
        assertEquals(State.RECEIVING to 4L, rx().status.let { it.state to it.offset })
        // 4 + 7 = 11 bytes is more than the 10 offered, so restoring drops the part.
        part.appendBytes(ByteArray(7))
        assertEquals(State.IDLE, rx().status.state)
        assertFalse(part.exists())

        rx().apply { offer(101, 10, sha); data(sha, 0, file) }
        assertEquals(State.READY, rx().status.state)
        // installed meanwhile: no longer newer
        assertEquals(State.IDLE, rx(own = 101).status.state)
        assertFalse(File(tmp.root, "update.apk").exists())

        rx().apply { offer(101, 10, sha); data(sha, 0, file) }
        File(tmp.root, "update.apk").delete()
        // A ready state whose APK is missing falls back to IDLE.
        assertEquals(State.IDLE, rx().status.state)

        File(tmp.root, "update.json").writeText("{")
        // Unparseable metadata also leaves the receiver IDLE.
        assertEquals(State.IDLE, rx().status.state)
    }
}
