package de.talvifen.iris.legacy

import de.talvifen.iris.legacy.LegacyProtocol.Request
import de.talvifen.iris.queue.ItemStore

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Geräte öffnen eine Verbindung zu diesem Empfänger und senden Anfragen. Eine
 * Verbindung dient mehreren Anfragen hintereinander, bis das Gerät sie schließt,
 * der Server gestoppt oder unterbrochen wird.
 *
 * - Bild-Anfrage: Das nächste Foto des Patienten wird gesandt und danach aus dem
 *   Speicher entfernt; gibt es keines, lautet die Antwort `NOIMG`.
 * - Update: Trifft `UPD` ein, wird der Server unterbrochen, die angehängten Daten
 *   werden in [updateFile] gespeichert und der Empfang wird dem Gerät bestätigt.
 *
 * Nebenläufigkeit: Verbindungen werden in einem eigenen Thread angenommen und
 * jeweils in einem Thread des Pools bearbeitet.
 */
class LegacyServer(
    private val appVersion: Int,
    private val updateFile: File,
    private val store: ItemStore,
    private val listener: Listener,
) {
    private var serverSocket: ServerSocket? = null
    /**
     * Starts true, so every accepted connection is closed before a request is read until unpause()
     * is called.
     */
    private val pausedFlag = AtomicBoolean(true)
    /**
     * Set by the first non-update request whose version exceeds appVersion; from then on Pat
     * requests get no photo.
     */
    private val updateAvailable = AtomicBoolean(false)
    private val running = AtomicBoolean(false)
    private var pool = Executors.newCachedThreadPool()

    interface Listener {
        fun onError(e: Throwable) {}
        fun onPatient(patName: String, patId: Int)
        fun onUpdateReceived(file: File)
        fun onUpdateRequested()
    }

    fun start() {
        // compareAndSet makes concurrent start() calls bind the port only once.
        if (!running.compareAndSet(false, true)) return // already running
        // stop() hat den Pool beendet: ein neuer Start bekommt einen neuen.
        if (pool.isShutdown) pool = Executors.newCachedThreadPool()
        val socket = ServerSocket()
        try {
            // Lets a restart bind the port again while the previous socket still lingers in
            // TIME_WAIT.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(LegacyProtocol.PORT))
        } catch (e: IOException) {
            // After a failed bind, the socket is closed and running reset, so a later start() can
            // try again.
            socket.close()
            running.set(false)
            throw e
        }
        serverSocket = socket
        Thread({ acceptLoop(socket) }, "iris-legacy-accept").start()
    }

    fun stop() {
        running.set(false)
        // Closing the socket makes the blocked accept() throw, which ends acceptLoop.
        try { serverSocket?.close() } catch (_: IOException) {}
        pool.shutdownNow()
    }

    fun pause() { pausedFlag.set(true) }
    fun unpause() { pausedFlag.set(false) }

    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            val client = try {
                ss.accept()
            } catch (e: IOException) {
                // Wenn der Benutzer gestoppt hat oder der Socket geschlossen wurde
                if (running.get()) listener.onError(e)
                // Any accept error ends the loop, so accepting resumes only after stop() and
                // start().
                break
            }
            pool.execute { handle(client) }
        }
    }

    private fun handle(client: Socket) {
        client.use { socket ->
            socket.tcpNoDelay = true
            val input = DataInputStream(socket.getInputStream().buffered())
            val output = DataOutputStream(socket.getOutputStream().buffered())
            try {
                // Keep the connection open for successive requests from
                // this client until it disconnects or the server stops.
                while (running.get() && !socket.isClosed) {
                    // Sobald `pause()` gemeldet wird, wird der Empfang dieses
                    // Sockets beendet (= Rückkehr von handle)
                    if (pausedFlag.get()) break
                    // Blocks until the next request arrives, so pause() takes effect only before
                    // the following request.
                    val text = LegacyProtocol.readRequestText(input)
                    process(LegacyProtocol.parse(text), output)
                }
            } catch (e: EOFException) {
                    // Reguläres Streamende, die Verbindung wurde geschlossen
            } catch (e: SocketException) {
                // Connection reset/closed — treat as disconnect
            } catch (e: Exception) {
                listener.onError(e)
            }
        }
    }

    private fun process(req: Request, out: DataOutputStream) {
        // Ist die Version der Anfrage neuer als die App, wird ein Update angefordert;
        // danach werden keine Bilder mehr ausgeliefert. Bringt die Anfrage das Update
        // schon mit, wird nur dessen Empfang bestaetigt.
        var answered = false
        // Upd is excluded so that an update carrying a newer version is stored instead of being
        // answered with the update notice.
        if (req.version > appVersion && req !is Request.Upd) {
            updateAvailable.set(true)
            listener.onUpdateRequested()
            LegacyProtocol.writeResponse(out, LegacyProtocol.UPD_NEED_UPDATE)
            answered = true
        }

        when (req) {
            is Request.Pat -> {
                if (!updateAvailable.get()) {
                    listener.onPatient(req.patName, req.patId)
                    val item = store.next(req.patId.toLong(), listOf("photo"))
                    if (item == null) {
                        LegacyProtocol.writeResponse(out, LegacyProtocol.NOIMG)
                    } else {
                        val payload = store.payload(item, ItemStore.Form.LEGACY)
                        LegacyProtocol.writeResponse(
                            out, LegacyProtocol.picMessage(item.patId.toInt(), item.orientation, payload),
                        )
                        // Removed only after the reply was written; if writing throws, the item
                        // stays in the store and is sent again.
                        store.remove(item.id) // erledigt, wird nicht erneut zugestellt
                    }
                    answered = true
                }
            }
            is Request.Upd -> {
                // Pause the server, store the update data and report it
                // to the listener.
                pause()
                updateFile.parentFile?.mkdirs()
                updateFile.writeBytes(
                    LegacyProtocol.decodeFile(req.fileBase64),
                )
                listener.onUpdateReceived(updateFile)
                LegacyProtocol.writeResponse(out, LegacyProtocol.UPD_STATE_OKAY)
                answered = true
            }
            is Request.Unknown -> {
                // Answered below with NOIMG unless the update notice was already sent.
            }
        }

        // Together with the flags above this sends exactly one reply per request, such as NOIMG
        // for Unknown or for Pat once an update is pending.
        if (!answered) {
            // Jede Anfrage erhält eine Antwort.
            LegacyProtocol.writeResponse(out, LegacyProtocol.NOIMG)
        }
    }
}
