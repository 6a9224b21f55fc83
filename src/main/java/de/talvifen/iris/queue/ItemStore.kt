package de.talvifen.iris.queue

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Lokaler Speicher für Items: jedes Item und seine Varianten liegen als
 * einzelne Dateien im übergebenen Ordner. Items sind an eine pat_id gebunden.
 * Layout pro Item:
 *   <id>.json  – Metadaten
 *   <id>.raw   – Kamera-Original / Text / PDF
 *   <id>.v1    – Legacy-Variante – nur Fotos
 *   <id>.v2    – aufgerichtete Variante – nur Fotos
 * Alle Dateien laufen über [FileCrypto].
 */
class ItemStore(
    private val dir: File,
    private val converter: Converter,
    private val crypto: FileCrypto = FileCrypto.NONE,
    /** Max. Verweildauer lokaler Items (default: unbegrenzt). */
    private val maxAgeMs: Long = Long.MAX_VALUE,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    interface Converter {
        /** Rohfoto-Bytes + Metadaten → Legacy-Variante (v1). */
        fun legacy(raw: ByteArray, item: Item): ByteArray

        /** Rohfoto + Metadaten → aufgerichtete Variante (v2). */
        fun upright(raw: ByteArray, item: Item): ByteArray
    }

    /**
     * Transparente Verschlüsselung der gespeicherten Dateien.
     * NONE = Klartext.
     */
    interface FileCrypto {
        fun encrypt(plain: ByteArray): ByteArray
        fun decrypt(stored: ByteArray): ByteArray

        companion object {
            val NONE = object : FileCrypto {
                override fun encrypt(plain: ByteArray) = plain
                override fun decrypt(stored: ByteArray) = stored
            }
        }
    }

    enum class Form(val ext: String) { RAW("raw"), LEGACY("v1"), UPRIGHT("v2") }

    data class Item(
        val id: String,
        val seq: Long,                 // Anlegen-Reihenfolge = Anzeige-Reihenfolge
        val kind: String,              // photo | code | document
        val patId: Long,
        val patName: String,
        val taken: String,
        val rotationDegrees: Int = 0,  // photo: Kamera-Kontext
        val orientation: String = "000",
        val uiRotation: Int = 0,
        val lens: String = "",
        val format: String = "",       // code:  Barcode-Format
        val text: String = "",         // code:  Barcode-Text
        val createdMs: Long = 0,       // Lebensdauer-Anker (für Löschfrist)
        val pages: Int = 0             // document: Seitenzahl
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("seq", seq)
            .put("kind", kind)
            .put("patId", patId)
            .put("patName", patName)
            .put("taken", taken)
            .put("rotationDegrees", rotationDegrees)
            .put("orientation", orientation)
            .put("uiRotation", uiRotation)
            .put("lens", lens)
            .put("format", format)
            .put("text", text)
            .put("createdMs", createdMs)
            .put("pages", pages)

        companion object {
            fun fromJson(j: JSONObject) = Item(
                id = j.getString("id"),
                seq = j.getLong("seq"),
                kind = j.getString("kind"),
                patId = j.getLong("patId"),
                patName = j.optString("patName"),
                taken = j.optString("taken"),
                rotationDegrees = j.optInt("rotationDegrees"),
                orientation = j.optString("orientation", "000"),
                uiRotation = j.optInt("uiRotation"),
                lens = j.optString("lens"),
                format = j.optString("format"),
                text = j.optString("text"),
                createdMs = j.optLong("createdMs"),
                pages = j.optInt("pages"))
        }
    }

    /** Jede Änderung am Bestand (Add/Remove/Reassign) meldet hierüber. */
    @Volatile var onChanged: (() -> Unit)? = null

    private val items = ArrayList<Item>()
    private var nextSeq = 1L

    init {
        dir.mkdirs()
        load()
    }

    private fun load() {
        synchronized(this) {
            items.clear()
            // Phase 1: Metadaten einlesen. Unlesbare Metadaten und Items
            // ohne Payload werden gelöscht.
            dir.listFiles { f -> f.name.endsWith(".json") }?.forEach { f ->
                try {
                    val item = read(f).toString(Charsets.UTF_8)
                        .let { JSONObject(it) }.let { Item.fromJson(it) }
                        .let { if (it.createdMs == 0L) it.copy(createdMs = f.lastModified()) else it }
                    // An item whose ".raw" file is missing is discarded together with its
                    // metadata, so every item in the list has a payload to read.
                    if (file(item.id, Form.RAW).exists()) items.add(item) else f.delete()
                } catch (e: Exception) {
                    f.delete()
                }
            }
            val known = items.map { it.id }.toSet()
            // Phase 2: Waisen ohne gültige Metadaten und liegengebliebene .tmp-Dateien entfernen.
            dir.listFiles()?.forEach { f ->
                val owned = !f.name.endsWith(".tmp") && f.name.substringBefore('.') in known
                if (!owned) f.delete()
            }
            items.sortBy { it.seq }
            // The next seq follows the largest loaded one, for example 7 after loading items with
            // seq 3 and 6, and it is 1 for an empty folder.
            nextSeq = (items.maxOfOrNull { it.seq } ?: 0L) + 1
        }
    }

    private fun file(id: String, form: Form) = File(dir, "$id.${form.ext}")

    private fun read(f: File) = crypto.decrypt(f.readBytes())
    private fun write(f: File, plain: ByteArray) = f.writeBytes(crypto.encrypt(plain))

    private fun add(template: Item, raw: ByteArray): Item {
        // Only the sequence number is taken under the lock; the file writes below run outside it,
        // and the item is listed only after both files exist, so readers never see an item without
        // a payload.
        val item = synchronized(this) {
            template.copy(seq = nextSeq++, createdMs = clock())
        }
        write(file(item.id, Form.RAW), raw)
        writeMeta(item)
        synchronized(this) { items.add(item) }
        onChanged?.invoke()
        return item
    }

    fun addPhoto(patId: Long, patName: String, jpeg: ByteArray, rotationDegrees: Int,
                 orientation: String, uiRotation: Int, lens: String) = add(
        Item(id = newId(), seq = 0, kind = "photo", patId = patId, patName = patName,
            taken = now(), rotationDegrees = rotationDegrees, orientation = orientation,
            uiRotation = uiRotation, lens = lens), jpeg)

    fun addCode(patId: Long, patName: String, format: String, text: String): Item {
        val item = Item(id = newId(), seq = 0, kind = "code", patId = patId,
            patName = patName, taken = now(), format = format, text = text)
        return add(item, text.toByteArray(Charsets.UTF_8))
    }

    fun addDocument(patId: Long, patName: String, pdf: ByteArray, pages: Int) = add(
        Item(id = newId(), seq = 0, kind = "document", patId = patId,
            patName = patName, taken = now(), pages = pages), pdf)

    /** Ältestes Item des Patienten, dessen Art in [kinds] enthalten ist. */
    fun next(patId: Long, kinds: Collection<String>): Item? = synchronized(this) {
        // The list is kept in seq order, so the first match is the oldest item of that patient and
        // kind.
        items.firstOrNull { it.patId == patId && it.kind in kinds }
    }

    fun get(id: String): Item? = synchronized(this) { items.firstOrNull { it.id == id } }
    fun countFor(patId: Long) = synchronized(this) { items.count { it.patId == patId } }
    fun countOther(patId: Long) = synchronized(this) { items.count { it.patId != patId } }
    /** true, falls für Patient [patId] bereits ein Code-Item mit gleichem Text existiert. */
    fun containsCode(patId: Long, text: String): Boolean = synchronized(this) {
        items.any { it.kind == "code" && it.patId == patId && it.text == text }
    }
    val size: Int get() = synchronized(this) { items.size }

    /**
     * Byte-Payload in der gewünschten Variante. Fehlende Foto-Varianten werden
     * aus dem Rohfoto erzeugt und zwischengespeichert; Barcodes/PDF liefern immer RAW.
     */
    fun payload(item: Item, form: Form): ByteArray {
        // Codes and documents have only a RAW file, so any requested form yields the raw bytes for
        // them.
        if (item.kind != "photo" || form == Form.RAW) return read(file(item.id, Form.RAW))
        val f = file(item.id, form)
        if (f.exists()) return read(f)
        val base = read(file(item.id, Form.RAW))
        val produced = if (form == Form.LEGACY) converter.legacy(base, item)
                       else converter.upright(base, item)
        // Atomar schreiben: tmp → rename.
        File(dir, "${item.id}.${form.ext}.tmp").let { tmp ->
            write(tmp, produced)
            // The result of the rename is not checked; the produced bytes are returned in any
            // case, so the caller gets the variant even if it was not cached.
            tmp.renameTo(f)
        }
        return produced
    }

    /** Entfernt Metadaten und alle Varianten des Items. */
    fun remove(id: String): Boolean {
        // Removal from the list happens under the lock, and files are deleted afterwards; when the
        // id is unknown, nothing on disk is touched and no change is reported.
        val removed = synchronized(this) { items.removeAll { it.id == id } }
        if (removed) {
            File(dir, "$id.json").delete()
            Form.entries.forEach { file(id, it).delete() }
            onChanged?.invoke()
        }
        return removed
    }

    /**
     * Räumt Items auf, die älter als [maxAgeMs] sind. Die ids werden unter
     * Sperre ermittelt, entfernt wird danach über [remove].
     */
    fun expire(): Int {
        // With the default maxAgeMs of Long.MAX_VALUE the cutoff is far below any real time, so
        // nothing expires.
        val cutoff = clock() - maxAgeMs
        // The ids are collected under the lock and removed one by one afterwards; remove returns
        // false for an id that is already gone.
        val old = synchronized(this) { items.filter { it.createdMs < cutoff }.map { it.id } }
        old.forEach { remove(it) }
        return old.size
    }

    /** Verwirft alle Items, die nicht zu Patient [patId] gehören. */
    fun discardOther(patId: Long): Int {
        val ids = synchronized(this) { items.filter { it.patId != patId }.map { it.id } }
        ids.forEach { remove(it) }
        return ids.size
    }

    /** Ordnet alle Items anderer Patienten dem Patienten [patId] zu. */
    fun reassignOther(patId: Long, patName: String): Int {
        val n = synchronized(this) {
            val others = items.filter { it.patId != patId }
            others.forEach { item ->
                val moved = item.copy(patId = patId, patName = patName)
                // The metadata is rewritten inside the lock, so a failed write stops the loop with
                // items before it already moved both on disk and in memory.
                writeMeta(moved)
                // Replacing by index keeps the list order, so the seq-sorted display order is
                // unchanged after reassignment.
                items[items.indexOf(item)] = moved
            }
            others.size
        }
        if (n > 0) onChanged?.invoke()
        return n
    }

    private fun writeMeta(item: Item) {
        val f = File(dir, "${item.id}.tmp")
        write(f, item.toJson().toString().toByteArray(Charsets.UTF_8))
        // Atomar über tmp → rename; ein vorhandenes Ziel wird notfalls ersetzt.
        val dst = File(dir, "${item.id}.json")
        // If renaming onto an existing target fails, the old file is deleted and the rename
        // retried once; if that also fails, an IOException is thrown.
        if (!f.renameTo(dst)) {
            dst.delete()
            if (!f.renameTo(dst)) throw IOException("Eintrag nicht speicherbar")
        }
    }

    private fun newId() = UUID.randomUUID().toString()
    // The time is the local time with no zone offset and only second resolution; order comes from
    // seq, not from this value.
    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date())
}
