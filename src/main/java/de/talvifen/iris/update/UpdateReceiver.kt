/*
 * Receives an app update file in chunks and keeps its progress as JSON in update.json, so an
 * interrupted transfer can resume after a restart. offer announces the version, size and SHA-256
 * and returns the offset to continue from. data then appends chunks to update.part. Once the
 * announced size is reached, finish checks the hash, renames the part file to update.apk and runs
 * the injected verifier. The public entry points and restore lock on the instance, and most state
 * changes go through set, which writes the file and notifies onChanged.
 */
package de.talvifen.iris.update

import de.talvifen.iris.protocol.IrisProtocol
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Datei-Empfang fuer App-Updates.
 *
 * Zustand liegt auf Platte und ueberlebt damit jeden Absturz. Mehr als ein
 * Update wird nie vorgehalten: ein neues Angebot verwirft den Bestand.
 */
class UpdateReceiver(
    private val dir: File,
    private val ownVersionCode: Long,
    private val verifier: (File) -> String?,
) {

    /**
     * The wire strings are what is stored in update.json; fromJson maps an unknown or missing
     * string back to IDLE.
     */
    enum class State(val wire: String) {
        IDLE("idle"),
        RECEIVING("receiving"),
        READY("ready"),
        FAILED("failed"),
    }

    data class Status(
        val state: State = State.IDLE,
        val versionCode: Long = 0,
        val size: Long = 0,
        val sha256: String = "",
        val offset: Long = 0,
        val message: String = "",
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("state", state.wire)
            .put("versionCode", versionCode)
            .put("size", size)
            .put("sha256", sha256)
            .put("offset", offset)
            .put("message", message)
    }

    class Result(val ok: Boolean, val error: String = "", val message: String = "")

    private val stateFile = File(dir, "update.json")
    private val partFile = File(dir, "update.part")
    val apkFile = File(dir, "update.apk")

    @Volatile
    var status: Status = Status()
        private set

    @Volatile
    var onChanged: ((Status) -> Unit)? = null

    init {
        dir.mkdirs()
        restore()
    }

    /**
     * For example, with ownVersionCode 5, a stored versionCode of 3 or 5 is cleared, while 0 (a
     * fresh IDLE status) is not in 1..5 and falls through.
     */
    private fun restore() = synchronized(this) {
        val persisted = try {
            if (stateFile.exists()) fromJson(JSONObject(stateFile.readText())) else Status()
        } catch (e: Exception) {
            Status()
        }
        status = when {
            // Nicht neuer als die laufende Version: verwerfen.
            persisted.versionCode in 1..ownVersionCode -> clear()
            persisted.state == State.RECEIVING -> {
                // The offset comes from the part file's real length rather than the stored offset,
                // because data does not persist intermediate offsets.
                val got = if (partFile.exists()) partFile.length() else 0L
                // Fortsetzen ab der tatsaechlich geschriebenen Laenge; eine
                // Teildatei, die groesser als angekuendigt ist, wird verworfen, eine
                // vollstaendige jetzt geprueft.
                if (got > persisted.size) clear()
                else if (got == persisted.size) { finish(persisted.copy(offset = got)); status }
                else persisted.copy(offset = got)
            }
            // Ein fertiges Update ohne Datei liesse sich nicht mehr installieren.
            persisted.state == State.READY && !apkFile.exists() -> clear()
            else -> persisted
        }
    }

    /**
     * Missing keys fall back to optLong's 0 and optString's empty string.
     */
    private fun fromJson(j: JSONObject) = Status(
        state = State.entries.firstOrNull { it.wire == j.optString("state") } ?: State.IDLE,
        versionCode = j.optLong("versionCode"),
        size = j.optLong("size"),
        sha256 = j.optString("sha256"),
        offset = j.optLong("offset"),
        message = j.optString("message"),
    )

    /**
     * Only deletes the files and returns a fresh Status; callers must assign it themselves, either
     * directly or through set.
     */
    private fun clear(): Status {
        partFile.delete()
        apkFile.delete()
        stateFile.delete()
        return Status()
    }

    /**
     * onChanged runs inside the caller's synchronized block, after the state file has been
     * written.
     */
    private fun set(s: Status) {
        status = s
        stateFile.writeText(s.toJson().toString())
        onChanged?.invoke(s)
    }

    /**
     * Ein Update wird angekuendigt. `null` heisst: nicht annehmen, der zweite
     * Wert nennt den Grund. Sonst der Offset, ab dem weiter geschrieben wird.
     *
     * Eine vom Pruefer abgelehnte Datei wird mit derselben Pruefsumme nicht
     * erneut angenommen.
     */
    @Synchronized
    fun offer(versionCode: Long, size: Long, sha256: String): Pair<Long?, String> {
        val sha = sha256.lowercase()
        val cur = status
        return when {
            versionCode <= ownVersionCode -> null to "notNewer"
            size <= 0 || size > MAX_APK_BYTES -> null to "size"
            !sha.matches(SHA_RE) -> null to "sha256"
            // A different hash, or a failure from a size or checksum error, falls through to the
            // else branch and starts over.
            cur.state == State.FAILED && cur.sha256 == sha && cur.message.startsWith(REJECTED) ->
                null to cur.message
            // Dieselbe Datei, fertig geladen: nichts mehr zu senden.
            cur.sha256 == sha && cur.state == State.READY -> size to ""
            // Resuming requires the same size as well; a changed size restarts from 0.
            cur.sha256 == sha && cur.state == State.RECEIVING && cur.size == size ->
                cur.offset to ""
            else -> {
                partFile.delete()
                apkFile.delete()
                set(Status(State.RECEIVING, versionCode, size, sha, 0, ""))
                0L to ""
            }
        }
    }

    /** Nimmt Bytes ab dem erwarteten Offset an; mit dem letzten Stueck wird die Datei geprueft. */
    @Synchronized
    fun data(sha256: String, offset: Long, bytes: ByteArray): Result {
        val cur = status
        if (cur.state != State.RECEIVING || cur.sha256 != sha256.lowercase())
            return Result(false, IrisProtocol.ERR_NO_OFFER, "Kein laufendes Update fuer diese Datei")
        if (offset != cur.offset)
            return Result(false, IrisProtocol.ERR_OFFSET, "Erwartet Offset ${cur.offset}")
        // For example, with size 100, offset 90 and a 20-byte chunk, the end reaches 110, so
        // everything is deleted and FAILED is kept with the hash. The message lacks the REJECTED
        // prefix, so a later offer of the same hash restarts.
        if (offset + bytes.size > cur.size) {
            set(clear().copy(state = State.FAILED, sha256 = cur.sha256,
                message = "Datei groesser als angekuendigt"))
            return Result(false, IrisProtocol.ERR_BAD_REQUEST, status.message)
        }
        // Append mode relies on the part file's length equaling cur.offset.
        FileOutputStream(partFile, true).use { it.write(bytes) }
        val next = cur.copy(offset = offset + bytes.size)
        if (next.offset < next.size) {
            // Intermediate progress is only held in memory; restore recomputes it from the part
            // file length.
            status = next
            onChanged?.invoke(next)
            return Result(true)
        }
        finish(next)
        return Result(true)
    }

    private fun finish(s: Status) {
        // A hash mismatch discards the data and resets the offset, so a new offer starts at 0.
        if (sha256(partFile) != s.sha256) {
            partFile.delete()
            set(s.copy(state = State.FAILED, offset = 0, message = "Pruefsumme falsch"))
            return
        }
        apkFile.delete()
        if (!partFile.renameTo(apkFile)) {
            set(s.copy(state = State.FAILED, offset = 0,
                message = "Datei nicht speicherbar"))
            return
        }
        // The verifier returns null to accept the file or a reason to reject it; a thrown
        // exception counts as a rejection, using its message or class name.
        val objection = try {
            verifier(apkFile)
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        when {
            objection != null -> {
                apkFile.delete()
                set(s.copy(state = State.FAILED, offset = 0,
                    message = REJECTED + objection))
            }
            else -> set(s.copy(state = State.READY))
        }
    }

    @Synchronized
    fun reset() = set(clear())

    /**
     * Reads the file in 64 KiB blocks, so large APKs are never loaded whole into memory.
     */
    private fun sha256(f: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return IrisProtocol.hex(digest.digest())
    }

    companion object {
        // Obergrenze fuer eine angekuendigte APK (512 MiB).
        const val MAX_APK_BYTES = 512L * 1024 * 1024
        private val SHA_RE = Regex("[0-9a-f]{64}")
        /**
         * This prefix marks verifier rejections, which offer uses to refuse the same hash again.
         */
        const val REJECTED = "rejected: "
    }
}
