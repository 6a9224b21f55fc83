/*
 * Builds one queue, an update receiver and two protocol servers (v1 and v2) when the process
 * starts. It wires their callbacks to a single UI listener and starts the servers only once kiosk
 * mode is active. Every call to uiListener is posted to the main looper, so callbacks raised on
 * server, store, update or scan threads reach the UI on the main thread. A single-thread scheduler
 * regularly expires old queue items and reports how many were dropped. A failed server start is
 * caught and kept in serverError, so it does not crash the process.
 */
package de.talvifen.iris

import android.app.Application
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import de.talvifen.iris.camera.JpegNormalizer
import de.talvifen.iris.legacy.LegacyServer
import de.talvifen.iris.protocol.IrisServer
import de.talvifen.iris.protocol.ScanBroker
import de.talvifen.iris.queue.ItemStore
import de.talvifen.iris.queue.QueueCrypto
import de.talvifen.iris.update.ApkInstaller
import de.talvifen.iris.update.UpdateReceiver

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Prozessweite Dienste: Server + Warteschlange. */
class IrisApp : Application() {

    lateinit var store: ItemStore
        private set
    lateinit var server: IrisServer
        private set
    lateinit var legacyServer: LegacyServer
        private set
    lateinit var updates: UpdateReceiver
        private set

    /** Fehler beim Server-Start (z. B. belegter Port). */
    var serverError: Exception? = null
        private set

    /** Name der zuletzt per v2 verbundenen Station. */
    @Volatile var clientName: String = ""
        private set

    private val main = Handler(Looper.getMainLooper())
    private val janitor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Read and written only inside the synchronized ensureStarted, so the servers start at most
     * once even if several threads call it.
     */
    private var started = false

    /** Wahr, wenn die v2-Annahme 'document' enthaelt. */
    @Volatile var documentWanted = false
        set(on) {
            // Returning early on an unchanged value stops a repeated accept list from posting
            // duplicate onDocumentMode calls.
            if (field == on) return
            field = on
            main.post { uiListener?.onDocumentMode(on) }
        }

    /** Scan-Anfragen der Gegenstelle. */
    val scans = ScanBroker()

    /** Rueckmeldungen an die Oberflaeche; Aufrufe kommen auf dem Haupt-Thread. */
    var uiListener: UiListener? = null

    override fun onCreate() {
        super.onCreate()
        // Both converter paths pass the item's capture rotation and the cache directory to
        // JpegNormalizer. The upright path also passes the rotation the UI showed.
        store = ItemStore(
            dir = File(filesDir, "queue"),
            converter = object : ItemStore.Converter {
                @Throws(IOException::class)
                override fun legacy(raw: ByteArray, item: ItemStore.Item) =
                    JpegNormalizer.normalize(raw, item.rotationDegrees, cacheDir)
                @Throws(IOException::class)
                override fun upright(raw: ByteArray, item: ItemStore.Item) =
                    JpegNormalizer.upright(raw, item.rotationDegrees, item.uiRotation, cacheDir)
            },
            crypto = QueueCrypto(this),
            maxAgeMs = MAX_AGE_MS,
        )
        // An initial delay of 0 runs the cleanup right at startup. With a fixed delay, the next
        // run starts 30 s after the previous one ends, so runs never overlap.
        janitor.scheduleWithFixedDelay(
            { discardUndeliverable() }, 0, CHECK_SECONDS, TimeUnit.SECONDS,
        )
        store.onChanged = { main.post { uiListener?.onItemsChanged() } }

        // The trailing lambda lets the receiver check a received APK with ApkInstaller.verify
        // before using it. The current version code is passed in for comparison.
        updates = UpdateReceiver(ApkInstaller.updateDir(this), BuildConfig.VERSION_CODE.toLong()) {
            ApkInstaller.verify(this, it)
        }.also {
            it.onChanged = { status -> main.post { uiListener?.onUpdateStatus(status) } }
        }

        legacyServer = LegacyServer(
            appVersion = BuildConfig.VERSION_CODE,
            updateFile = ApkInstaller.legacyUpdateFile(this),
            store = store,
            listener = legacyListener,
        )
        server = IrisServer(
            info = IrisServer.AppInfo(
                app = "itc-iris",
                packageName = packageName,
                versionCode = BuildConfig.VERSION_CODE.toLong(),
                versionName = BuildConfig.VERSION_NAME,
                device = Build.MANUFACTURER + " " + Build.MODEL,
                features = listOf("photo", "code", "update", "scan"),
            ),
            store = store,
            updates = updates,
            listener = v2Listener,
            scans = scans,
        )
        scans.setOnChanged { r -> main.post { uiListener?.onScanRequest(r) } }

        // If kiosk mode is not active yet, this returns without starting anything, so
        // ensureStarted must be called again once kiosk mode is on.
        ensureStarted()
    }

    /** Wahr, sobald der Kiosk-Modus aktiv ist. */
    fun released(): Boolean = Kiosk.isActive(this)

    /** Startet die Server einmalig, sobald der Kiosk-Modus aktiv ist. */
    @Synchronized
    fun ensureStarted() {
        if (started || !released()) return
        // Set before the starts are tried, so a server that fails to start is not retried on later
        // calls.
        started = true
        // Each start is wrapped separately, so a failing v1 port does not keep v2 from starting.
        // If both fail, the v2 exception overwrites the v1 one in serverError.
        startServer("v1 / Port 50000") { legacyServer.start() }
        startServer("v2 / Port 50001") { server.start() }
    }

    private fun startServer(name: String, start: () -> Unit) {
        try {
            start()
        } catch (e: Exception) {
            serverError = e
            Log.e(TAG, "Server $name nicht verfuegbar", e)
        }
    }

    private val legacyListener = object : LegacyServer.Listener {
        override fun onPatient(patName: String, patId: Int) {
            // A v1 patient selection turns document mode off and reports protocol 1 to the UI.
            documentWanted = false
            main.post { uiListener?.onPatient(patName, patId.toLong(), 1) }
        }
        override fun onUpdateRequested() {
            main.post { uiListener?.onLegacyUpdateRequested() }
        }
        override fun onUpdateReceived(file: File) {
            main.post { uiListener?.onLegacyUpdateReceived(file) }
        }
        override fun onError(e: Throwable) {
            Log.w(TAG, "Protokollfehler v1", e)
        }
    }

    private val v2Listener = object : IrisServer.Listener {
        override fun onPatient(patName: String, patId: Long, client: String) {
            if (client.isNotEmpty()) clientName = client
            main.post { uiListener?.onPatient(patName, patId, 2) }
        }
        // Document mode follows only the latest accept list. For example, an accept list of photo
        // and code switches it off again.
        override fun onAccept(kinds: List<String>) { documentWanted = "document" in kinds }
        override fun onError(e: Throwable) {
            Log.w(TAG, "Protokollfehler v2", e)
        }
    }

    interface UiListener {
        fun onItemsChanged()
        fun onItemsDiscarded(count: Int)
        fun onPatient(patName: String, patId: Long, proto: Int)
        fun onDocumentMode(on: Boolean)
        fun onLegacyUpdateRequested()
        fun onLegacyUpdateReceived(file: File)
        fun onUpdateStatus(status: UpdateReceiver.Status)
        fun onInstallFailed(message: String)

        /** Eine Scan-Anfrage ist eingegangen. */
        fun onScanRequest(req: ScanBroker.Request?)
    }

    /** Vom Systeminstaller gemeldet; bei ungueltigem, kollidierendem oder inkompatiblem Paket wird der Empfang zurueckgesetzt. */
    fun onInstallFailed(status: Int, message: String) {
        // Only these three failure kinds discard the received update. For any other status the
        // file is kept and only the message is shown.
        if (status == PackageInstaller.STATUS_FAILURE_INVALID ||
            status == PackageInstaller.STATUS_FAILURE_CONFLICT ||
            status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            updates.reset()
        }
        main.post { uiListener?.onInstallFailed(message) }
    }

    private fun discardUndeliverable() {
        try {
            // Catching here matters, because a ScheduledExecutorService silently cancels a
            // periodic task after its first uncaught exception.
            val n = store.expire()
            if (n > 0) {
                Log.i(TAG, "$n nicht uebertragbare Aufnahme(n) geloescht")
                main.post { uiListener?.onItemsDiscarded(n) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Aufraeumen der Warteschlange", e)
        }
    }

    companion object {
        const val TAG = "IRIS"

        /**
         * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
         */
        const val MAX_AGE_MS = 30 * 60 * 1000L

        /** Abstand der Aufraeumlaeufe in Sekunden. */
        private const val CHECK_SECONDS = 30L
    }
}
