package de.talvifen.iris.legacy

import java.io.DataInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.util.Base64

/**
 * Protokoll der alten Clients.
 *
 * Transport (Port 50000):
 *   Request:  8 Byte Long (big-endian) = Byte-Laenge des Texts, dann der Text.
 *   Response: 4 Byte Int (big-endian) = Byte-Laenge, dann die Bytes.
 *
 * Requests beginnen mit dem Versionscode.
 */
object LegacyProtocol {

    const val PORT = 50000
    const val NOIMG = "NOIMG"
    const val UPD_NEED_UPDATE = "UPD|needUpdate:true"
    const val UPD_STATE_OKAY = "UPD|state:okay"

    // Requests werden als windows-1252 gelesen, Antworten als ASCII geschrieben.
    val REQUEST_CHARSET: Charset = Charset.forName("windows-1252")
    val RESPONSE_CHARSET: Charset = Charsets.US_ASCII

    // Obergrenze fuer die Laengenangabe eines Requests (512 MB).
    const val MAX_REQUEST_BYTES = 512L * 1024 * 1024

    fun readRequestText(input: DataInputStream): String {
        val length = input.readLong()
        if (length < 0 || length > MAX_REQUEST_BYTES) {
            throw ProtocolException("Ungueltige Laenge $length")
        }
        val buf = readExactly(input, length.toInt())
        return String(buf, REQUEST_CHARSET)
    }

    // Liest genau [length] Bytes; der Puffer waechst mit den tatsaechlich empfangenen Daten.
    private fun readExactly(input: DataInputStream, length: Int): ByteArray {
        val chunkSize = minOf(length, 64 * 1024)
        val collected = ByteArrayOutputStream(chunkSize)
        val chunk = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val n = input.read(chunk, 0, minOf(chunk.size, remaining))
            if (n < 0) throw EOFException()
            collected.write(chunk, 0, n)
            remaining -= n
        }
        return collected.toByteArray()
    }

    /** Schreibt einen Request in einen Stream. */
    fun writeRequestText(out: DataOutputStream, text: String) {
        val bytes = text.toByteArray(REQUEST_CHARSET)
        out.writeLong(bytes.size.toLong())
        out.write(bytes)
        out.flush()
    }

    fun writeResponse(out: DataOutputStream, payload: ByteArray) {
        out.writeInt(payload.size)
        out.write(payload)
        out.flush()
    }

    fun writeResponse(out: DataOutputStream, text: String) =
        writeResponse(out, text.toByteArray(RESPONSE_CHARSET))

    /** Liest eine Response vom Stream. */
    fun readResponse(input: DataInputStream): ByteArray {
        val length = input.readInt()
        if (length < 0) {
            throw ProtocolException("Ungueltige Laenge $length")
        }
        return readExactly(input, length)
    }

    // ---------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------

    private fun valueAfter(s: String, sep: Char): String =
        s.indexOf(sep).takeIf { it >= 0 }?.let { s.substring(it + 1) } ?: s

    sealed class Request {
        abstract val version: Int

        /** PAT-Abholung. */
        data class Pat(override val version: Int, val patName: String, val patId: Int)
            : Request() {
            override fun toString() = "Pat(version=$version$patName$patId)"
        }

        /** UPD-Request mit Base64-codierter Datei. */
        data class Upd(override val version: Int, val fileBase64: String)
            : Request()

        /** Unbekannter Request-Kopf. */
        data class Unknown(override val version: Int, val header: String)
            : Request()
    }

    class ProtocolException(message: String) : IOException(message)

    /** Klassifiziert einen Request-Text; wirft bei zerstoertem Format. */
    fun parse(text: String): Request {
        val parts = text.split('|')
        val version = parts[0].trim().toIntOrNull()
            ?: throw ProtocolException("Ungueltige Version '${parts[0].take(20)}'")
        return when (val header = if (1 < parts.size) parts[1] else "") {
            "PAT" -> {
                if (parts.size < 4) throw ProtocolException("PAT unvollstaendig")
                // "|" im Namen: die Felder vor dem letzten Feld wieder zusammenfuegen.
                val name = valueAfter(parts.subList(2, parts.size - 1).joinToString("|"), ':')
                val id = valueAfter(parts.last(), ':').trim().toIntOrNull()
                    ?: throw ProtocolException("PAT ohne gueltige ID")
                Request.Pat(version, name, id)
            }
            "UPD" -> Request.Upd(version, valueAfter(if (2 < parts.size) parts[2] else "", ':'))
            else -> Request.Unknown(version, header)
        }
    }

    // ---------------------------------------------------------------
    // Responses
    // ---------------------------------------------------------------

    /** Bildantwort: "patId|Rota:<rota>" gefolgt vom Base64-JPEG. */
    fun picMessage(patId: Int, rota: String, jpeg: ByteArray): ByteArray =
        ("${patId}|Rota:$rota" + Base64.getEncoder().encodeToString(jpeg)).toByteArray(RESPONSE_CHARSET)

    /** Dekodiert Base64; Zeilenumbrueche werden toleriert. */
    fun decodeFile(base64: String): ByteArray = Base64.getMimeDecoder().decode(base64)
}
