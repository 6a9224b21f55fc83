package de.talvifen.iris.protocol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Scan-Anfragen der Gegenstelle (v2) und die dafuer gelesenen Codes. Server-Threads und der
 * Haupt-Thread rufen gleichzeitig auf.
 */
class ScanBroker {

    /** Eine Scan-Anfrage; leere [formats] erlauben jedes Format. */
    data class Request(val id: String, val hint: String, val formats: Set<String>, val client: String) {
        /**
         * An empty set means any format is allowed, e.g. formats {} allows "qr".
         */
        fun allows(format: String) = formats.isEmpty() || format in formats
    }

    /** Ein gelesener Code, der auf Abholung wartet. */
    class Code(val itemId: String, val scanId: String, val taken: String, val format: String, val text: String)

    private var current: Request? = null
    private val pending = ArrayList<Code>()
    @Volatile private var onChanged: ((Request?) -> Unit)? = null

    /** Meldet jeden Wechsel der Anfrage (null = keine mehr). */
    fun setOnChanged(l: (Request?) -> Unit) { onChanged = l }

    /** Anfrage des letzten poll (null = keine); Codes einer beendeten Anfrage verfallen. */
    fun update(req: Request?) {
        synchronized(this) {
            // Data class equality compares all four fields; an equal request is no change, so
            // there is no callback and no code is dropped.
            if (req == current) return
            current = req
            // Keeps only codes of the new request; with null every code goes.
            pending.removeAll { it.scanId != req?.id }
        }
        // Called outside the lock, so the listener can call back into the broker.
        onChanged?.invoke(req)
    }

    fun active(): Request? = synchronized(this) { current }

    /** Nimmt einen Code fuer die aktive Anfrage an; false ohne Anfrage oder bei falschem Format. */
    fun add(format: String, text: String): Boolean = synchronized(this) {
        val r = current ?: return false
        if (!r.allows(format)) return false
        // Local time without a zone, to the second.
        val taken = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date())
        // The random itemId is what remove matches.
        pending.add(Code(UUID.randomUUID().toString(), r.id, taken, format, text))
    }

    /** Aeltester wartender Code der Anfrage [scanId]. */
    fun next(scanId: String): Code? = synchronized(this) { pending.firstOrNull { it.scanId == scanId } }

    /**
     * false if no code has this id, for example when it was already removed.
     */
    fun remove(itemId: String): Boolean = synchronized(this) { pending.removeAll { it.itemId == itemId } }
}
