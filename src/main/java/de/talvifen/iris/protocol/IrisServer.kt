package de.talvifen.iris.protocol

import de.talvifen.iris.queue.ItemStore
import de.talvifen.iris.update.UpdateReceiver
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * IRIS Fernzugriff Protokoll v2 (de.talvifen.iris). TCP-Server mit Nachrichten aus
 * [IrisProtocol], standardmaessig auf Port 50001.
 *
 * Befehle: "hello" meldet App und Update-Status. "poll" (mit patId und accept-Liste) liefert
 * einen wartenden Code-Scan oder das naechste passende Item aus der Ablage. "ack" entfernt
 * das Item. "updOffer" und "updData" uebertragen ein Update.
 */
class IrisServer(
    private val info: AppInfo,
    private val store: ItemStore,
    private val updates: UpdateReceiver,
    private val listener: Listener,
    private val port: Int = IrisProtocol.PORT,
    private val scans: ScanBroker = ScanBroker(),
) {
    /**
     * These fields are sent back unchanged in the hello response.
     */
    data class AppInfo(
        val app: String,
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val device: String,
        val features: List<String>,
    )

    /**
     * onAccept and onError default to doing nothing. Only onPatient must be implemented.
     */
    interface Listener {
        /** Aktiver Patient mit Name, ID und Client-Namen, fuer die Statusanzeige. */
        fun onPatient(patName: String, patId: Long, client: String)
        fun onAccept(kinds: List<String>) {}
        fun onError(e: Throwable) {}
    }

    companion object {
        /** Leerlaufzeit in ms, nach der eine stille Verbindung als tot gilt. */
        const val IDLE_TIMEOUT_MS = 30_000
    }

    private var serverSocket: ServerSocket? = null
    private val running = AtomicBoolean(false)
    private var pool = Executors.newCachedThreadPool()

    /** Im Hello-Paket mitgesendeter Client-Name, leer, wenn keiner mitkam. */
    @Volatile
    var clientName = ""
        private set

    fun start() {
        // Does nothing while already running, so a second start binds no second socket.
        if (!running.compareAndSet(false, true)) return
        // stop() hat den Pool beendet: ein neuer Start bekommt einen neuen.
        if (pool.isShutdown) pool = Executors.newCachedThreadPool()
        val ss = ServerSocket()
        try {
            ss.reuseAddress = true
            ss.bind(InetSocketAddress(port))
        } catch (e: IOException) {
            // Bind fehlgeschlagen: Socket freigeben und Zustand zuruecksetzen.
            ss.close()
            // Reset so that start can be tried again after a failed bind.
            running.set(false)
            throw e
        }
        serverSocket = ss
        Thread({ acceptLoop(ss) }, "iris-v2-accept").start()
    }

    fun stop() {
        running.set(false)
        try {
            serverSocket?.close()
        } catch (e: IOException) {
        }
        // Interrupts connection threads. start builds a new pool, which is why pool is a var.
        pool.shutdownNow()
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            val sock = try {
                ss.accept()
            } catch (e: IOException) {
                // After stop the closed socket makes accept throw. That is not reported as an
                // error.
                if (running.get()) listener.onError(e)
                return
            }
            // Each connection runs on its own pool thread until the peer closes, a timeout hits or
            // running turns false.
            pool.execute { handle(sock) }
        }
    }

    private fun handle(sock: Socket) {
        sock.use {
            it.tcpNoDelay = true
            // A read blocking longer than 30 s throws SocketTimeoutException, which ends this
            // connection silently.
            it.soTimeout = IDLE_TIMEOUT_MS
            val input = DataInputStream(BufferedInputStream(it.getInputStream(), 64 * 1024))
            val output = DataOutputStream(BufferedOutputStream(it.getOutputStream(), 64 * 1024))
            try {
                while (running.get()) {
                    // A null frame means the stream ended. The loop ends and use closes the
                    // socket.
                    val req = IrisProtocol.readFrame(input) ?: break // Verbindungsende

                    val resp: Pair<JSONObject, ByteArray> = try {
                        process(req)
                    } catch (e: Exception) {
                        // Jede Ausnahme bei der Verarbeitung wird zu einem internal-Fehler,
                        // die Schleife laeuft weiter.
                        listener.onError(e)
                        // Exceptions without a message send their simple class name instead.
                        IrisProtocol.error(IrisProtocol.ERR_INTERNAL, e.message ?: e.javaClass.simpleName) to IrisProtocol.EMPTY
                    }
                    val (header, payload) = resp
                    // Jedes Frame traegt proto, Fehler inklusive.
                    header.put("proto", IrisProtocol.VERSION)
                    IrisProtocol.writeFrame(output, header, payload)
                }
            } catch (e: EOFException) {
                // sauberes Verbindungsende
            } catch (e: SocketTimeoutException) {
                // Leerlauf-Timeout, tote Verbindung verwerfen
            } catch (e: SocketException) {
                // Verbindung abgebrochen
            } catch (e: Exception) {
                listener.onError(e)
            }
        }
    }

    /** Verarbeitet eine Anfrage, liefert Header + Binaernutzlast der Antwort. */
    private fun process(req: IrisProtocol.Frame): Pair<JSONObject, ByteArray> {
        val h = req.header
        return when (req.cmd) {
            IrisProtocol.CMD_HELLO -> hello(h) to IrisProtocol.EMPTY
            IrisProtocol.CMD_POLL -> poll(h)
            IrisProtocol.CMD_ACK -> {
                val id = h.optString("itemId")
                // Short-circuit: the store is only asked when no pending scan had this id. A
                // missing itemId arrives as an empty string and is looked up in both. known is
                // false only if neither held it.
                val known = scans.remove(id) || store.remove(id)
                IrisProtocol.ok().put("known", known) to IrisProtocol.EMPTY
            }
            "" -> IrisProtocol.error(IrisProtocol.ERR_BAD_REQUEST, "cmd fehlt") to IrisProtocol.EMPTY
            IrisProtocol.CMD_UPD_OFFER -> {
                // Update-Angebot. Die Antwort nennt entweder den Startoffset oder den Ablehnungsgrund.
                val (offset, reason) = updates.offer(
                    h.optLong("versionCode"), h.optLong("size"), h.optString("sha256"),
                )
                // A null offset means rejection, and then reason is sent instead of offset.
                IrisProtocol.ok().put("accept", offset != null)
                    .put("update", updates.status.toJson())
                    .also { if (offset != null) it.put("offset", offset) else it.put("reason", reason) } to
                    IrisProtocol.EMPTY
            }
            IrisProtocol.CMD_UPD_DATA -> {
                // Ein Datenblock mit Versatz, die Pruefsumme im Kopf.
                val res = updates.data(h.optString("sha256"), h.optLong("offset", -1L), req.payload)
                (if (res.ok) IrisProtocol.ok() else IrisProtocol.error(res.error, res.message))
                    .put("offset", updates.status.offset)
                    .put("update", updates.status.toJson()) to IrisProtocol.EMPTY
            }
            else -> IrisProtocol.error(IrisProtocol.ERR_UNKNOWN_CMD, "Unbekanntes Kommando ${req.cmd}") to IrisProtocol.EMPTY
        }
    }

    private fun hello(h: JSONObject): JSONObject {
        // One field for the whole server: the last hello from any connection wins.
        clientName = h.optString("client")
        return IrisProtocol.ok()
            .put("app", info.app)
            .put("package", info.packageName)
            .put("versionCode", info.versionCode)
            .put("versionName", info.versionName)
            .put("device", info.device)
            .put("features", JSONArray(info.features))
            .put("update", updates.status.toJson())
    }

    /** poll: liefert einen wartenden Code-Scan oder das naechste passende Item. Bestaetigung steuert "ack". */
    private fun poll(h: JSONObject): Pair<JSONObject, ByteArray> {
        if (!h.has("patId")) return IrisProtocol.error(IrisProtocol.ERR_BAD_REQUEST, "patId fehlt") to IrisProtocol.EMPTY
        // A patId that is not numeric throws here and becomes an internal error in handle.
        val patId = h.getLong("patId")
        val patName = h.optString("patName")
        // Ohne client im poll gilt der Name aus hello.
        val client = h.optString("client", clientName)
        listener.onPatient(patName, patId, client)

        // Without an accept list only photos are offered. Non-string entries throw.
        val accept = h.optJSONArray("accept")?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: listOf(IrisProtocol.KIND_PHOTO)
        listener.onAccept(accept)

        val requested = parseScan(h.optJSONObject("scan"), client)
        scans.update(requested)

        val resp = IrisProtocol.ok()
        // Ein wartender Code-Scan geht vor.
        val code = requested?.let { scans.next(it.id) }
        if (code != null) {
            // Nutzlast = der erkannte Inhalt als UTF-8.
            val payload = code.text.toByteArray(Charsets.UTF_8)
            resp.put(
                "item",
                JSONObject()
                    .put("itemId", code.itemId)
                    .put("kind", IrisProtocol.KIND_CODE)
                    .put("patId", patId)
                    .put("scanId", code.scanId)
                    .put("taken", code.taken)
                    .put("format", code.format)
                    .put("text", code.text)
                    .put("sha256", IrisProtocol.sha256Hex(payload)),
            )
            resp.put("pending", store.countFor(patId)).put("pendingOther", store.countOther(patId))
            return resp to payload
        }
        val item = store.next(patId, accept)
        // Without a matching item the payload stays empty and the response has no item key.
        var payload = IrisProtocol.EMPTY
        if (item != null) {
            // Aufrechte Form, die Ablage liefert die Bytes.
            payload = store.payload(item, ItemStore.Form.UPRIGHT)
            val itemJson = JSONObject()
                .put("itemId", item.id)
                .put("kind", item.kind)
                .put("patId", item.patId)
                .put("taken", item.taken)
                .put("sha256", IrisProtocol.sha256Hex(payload))
            // Any kind other than photo or document is sent with code fields.
            if (item.kind == IrisProtocol.KIND_PHOTO) {
                itemJson.put("mime", "image/jpeg").put("lens", item.lens)
            } else if (item.kind == IrisProtocol.KIND_DOCUMENT) {
                // PDF mit Seitenzahl.
                itemJson.put("mime", "application/pdf").put("pages", item.pages)
            } else {
                // Sonst Code mit Format und Text.
                itemJson.put("format", item.format).put("text", item.text)
            }
            resp.put("item", itemJson)
        }
        resp.put("pending", store.countFor(patId)).put("pendingOther", store.countOther(patId))
        return resp to payload
    }

    /** Liest eine scan-Nachfrage aus dem poll-Kopf, ohne id keine. */
    private fun parseScan(s: JSONObject?, client: String): ScanBroker.Request? {
        s ?: return null
        val id = s.optString("id")
        // Without a non-empty id there is no scan request.
        if (id.isEmpty()) return null
        val forms = s.optJSONArray("formats")?.let { a ->
            (0 until a.length()).map { a.getString(it).lowercase() }.toSet()
        } ?: emptySet()
        return ScanBroker.Request(id, s.optString("hint"), forms, client)
    }
}
