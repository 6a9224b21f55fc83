package de.talvifen.iris.protocol

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Wire framing and message vocabulary for the IRIS 2 protocol.
 */
object IrisProtocol {

    /** Protocol version. */
    const val VERSION = 2

    /** TCP port of the IRIS 2 protocol. */
    const val PORT = 50001

    /**
     * Frame magic. Four bytes distinguish an IRIS 2 peer from any other
     * sender, so a mismatch is detected on the first frame.
     */
    val MAGIC = byteArrayOf('I'.code.toByte(), 'R'.code.toByte(),
        'S'.code.toByte(), '2'.code.toByte())

    /** Upper bound for the JSON header. */
    const val MAX_HEADER_BYTES = 1 shl 20          // 1 MiB

    /** Upper bound for one binary payload; protects against a bogus length. */
    const val MAX_PAYLOAD_BYTES = 64 * 1024 * 1024 // 64 MiB

    /** Chunk size of an `updData` stream. */
    const val UPDATE_CHUNK_BYTES = 256 * 1024

    // --- commands ----------------------------------------------------------

    const val CMD_HELLO = "hello"
    const val CMD_POLL = "poll"
    const val CMD_ACK = "ack"
    const val CMD_UPD_OFFER = "updOffer"
    const val CMD_UPD_DATA = "updData"

    // --- item kinds --------------------------------------------------------

    const val KIND_PHOTO = "photo"
    const val KIND_CODE = "code"
    const val KIND_DOCUMENT = "document"

    // --- error codes -------------------------------------------------------

    const val ERR_UNKNOWN_CMD = "unknownCmd"
    const val ERR_BAD_REQUEST = "badRequest"
    const val ERR_NO_OFFER = "noOffer"
    const val ERR_OFFSET = "offset"
    const val ERR_INTERNAL = "internal"

    /** A shared empty payload. */
    val EMPTY = ByteArray(0)

    /** One parsed frame: its JSON header and its (possibly empty) payload. */
    class Frame(
        val header: JSONObject,
        val payload: ByteArray = EMPTY,
    ) {
        // optString yields an empty string when "cmd" is absent, so a missing command never
        // matches any CMD_ constant.
        val cmd: String get() = header.optString("cmd")
    }

    /** Raised for any framing violation. */
    class ProtocolException(message: String) : IOException(message)

    // --- framing -----------------------------------------------------------

    /**
     * Read one frame. Returns `null` on a clean end of stream *between*
     * frames; throws [ProtocolException] on malformed input and
     * [EOFException] when the stream ends mid-frame.
     */
    fun readFrame(input: DataInputStream): Frame? {
        // First byte may legitimately be the end of the stream; everything
        // after it must be complete.
        val magic = ByteArray(4)
        /**
         * A clean end before the first byte returns null; once a byte has arrived, readFully
         * throws EOFException on a short stream.
         */
        val first = input.read()
        if (first < 0) return null
        magic[0] = first.toByte()
        input.readFully(magic, 1, 3)
        if (!magic.contentEquals(MAGIC)) {
            throw ProtocolException("Kein IRIS-2-Rahmen")
        }
        val headerLen = input.readInt()
        /**
         * 2 is the length of the smallest JSON object, "{}".
         */
        if (headerLen !in 2..MAX_HEADER_BYTES) {
            throw ProtocolException("Ungueltige Kopflaenge $headerLen")
        }
        val headerBytes = ByteArray(headerLen).also { input.readFully(it) }
        val payloadLen = input.readInt()
        /**
         * Checked before allocating, so a bogus length never allocates more than 64 MiB.
         */
        if (payloadLen !in 0..MAX_PAYLOAD_BYTES) {
            throw ProtocolException("Ungueltige Nutzlast $payloadLen")
        }
        /**
         * Empty payloads share EMPTY; callers must not write into it.
         */
        val payload = if (payloadLen == 0) EMPTY else ByteArray(payloadLen).also {
            input.readFully(it)
        }
        /**
         * The whole frame is consumed before parsing, so a bad header still leaves the stream at
         * the next frame boundary.
         */
        val header = try {
            // Decode explicitly as UTF-8: the platform default charset must
            // never decide the wire encoding of the header.
            JSONObject(String(headerBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            throw ProtocolException("Kopf ist kein JSON-Objekt")
        }
        return Frame(header, payload)
    }

    /** Write and flush one frame. */
    fun writeFrame(out: DataOutputStream, header: JSONObject, payload: ByteArray = EMPTY) {
        // The length is the UTF-8 byte count, not the character count: "ä" counts as 2.
        val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
        // Minimal frame, header "{}" with no payload: 4 + 4 + 2 + 4 = 14 bytes.
        out.write(MAGIC)
        out.writeInt(headerBytes.size)
        out.write(headerBytes)
        out.writeInt(payload.size)
        out.write(payload)
        // Flushed so a peer waiting in readResponse gets the frame without further writes.
        out.flush()
    }

    /** Read the single expected response; throws [EOFException] if the peer hung up. */
    fun readResponse(input: DataInputStream): Frame =
        readFrame(input) ?: throw EOFException("Verbindung beendet")

    // --- header builders ---------------------------------------------------

    /** A bare positive acknowledgement. */
    fun ok(): JSONObject = JSONObject().put("ok", true)

    /** A negative response with a stable [code]. */
    fun error(code: String, message: String): JSONObject =
        JSONObject().put("ok", false).put("error", code).put("message", message)

    // --- integrity ---------------------------------------------------------

    /** SHA-256 of [data] as a lowercase hex string. */
    fun sha256Hex(data: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(data))

    /** [bytes] as a lowercase hex string. */
    fun hex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes sign extension: byte -1 becomes 255 and is written as "ff".
            val v = b.toInt() and 0xff
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0f])
        }
        return sb.toString()
    }

    private const val HEX = "0123456789abcdef"
}
