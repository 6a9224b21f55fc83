/*
 * Drives the app's only screen: it shows the camera preview, takes photos or document pages for
 * the patient the connected client names, reports barcodes the client asked for, and walks through
 * receiving and installing updates. Background callbacks arrive through IrisApp.UiListener and set
 * fields such as connected, patId, proto and scanReq. updateStatusLine, updateInfo,
 * updateCameraButtons and showScreen then redraw the views from those fields. The connection
 * counts as alive only while onPatient keeps restarting a timer on the main-thread handler.
 * Decoding, page warping, PDF writing and store edits run on one worker thread, which posts its
 * results back with runOnUiThread.
 */
package de.talvifen.iris

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import de.talvifen.iris.camera.CameraController
import de.talvifen.iris.camera.CameraMode
import de.talvifen.iris.camera.CodeScanner
import de.talvifen.iris.camera.DeviceOrientation
import de.talvifen.iris.camera.FlashSetting
import de.talvifen.iris.camera.OrientationTracker
import de.talvifen.iris.camera.PictureResolution
import de.talvifen.iris.databinding.ActivityMainBinding
import de.talvifen.iris.doc.DocumentProcessor
import de.talvifen.iris.doc.PdfWriter
import de.talvifen.iris.protocol.ScanBroker
import de.talvifen.iris.update.ApkInstaller
import de.talvifen.iris.update.UpdateReceiver
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Die einzige Activity. Sie zeigt den Vorschauschirm, nimmt Fotos auf, zeigt den
 * Update-Fortschritt und bedient das Hotspot-Zeichen.
 */
class MainActivity : AppCompatActivity(), IrisApp.UiListener {

    /** Logische Schirme. */
    private enum class Screen { Preview, Loading, Install, Error, About, Doc }

    /**
     * Every lateinit field here is assigned in onCreate before any listener is registered, so
     * callbacks from the app, camera or orientation tracker find them set.
     */
    private lateinit var app: IrisApp
    private lateinit var binding: ActivityMainBinding
    private lateinit var settings: AppSettings
    private lateinit var camera: CameraController
    private lateinit var orientation: OrientationTracker
    private lateinit var scanner: CodeScanner
    /**
     * Main-looper handler that carries every timer of this screen: connection and update timeouts,
     * the hotspot poll, the maintenance long press and the update dialog delays. onDestroy clears
     * all of them in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so page warps, PDF writes and store reassignments run one at a time in the
     * order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Changed only in showScreen; most update methods read it to decide what to show and whether
     * the shutter may be enabled.
     */
    private var screen = Screen.Preview
    /**
     * Set true by every onPatient call and false only by onConnectionLost. It gates shooting, code
     * handling and the pending-item counts.
     */
    private var connected = false
    /**
     * True from the shutter press until the picture or failure callback. Through canShoot it
     * blocks a second shot, and it makes the info line show the capture hint.
     */
    private var capturing = false
    /** Verfuegbare Aufloesungen in der Reihenfolge der Auswahl. */
    private var resolutions = emptyList<PictureResolution>()
    /**
     * Index into resolutions that the spinner currently shows, or -1 before the first fill.
     * onItemSelected compares against it so that the selection set by fillResolutions is not
     * written back to the settings.
     */
    private var shownResolution = -1
    /**
     * Status line text: the patient name, a connected-without-patient text, or the no-connection
     * text. capture also passes it to the store as the name for new items.
     */
    private var patName = ""
    /**
     * NO_PATIENT is Long.MIN_VALUE, so every patId > 0 check fails until a client names a patient.
     * onPatient stores the id it receives as given, including 0 or negative values.
     */
    private var patId = NO_PATIENT

    /** Der laufende Scan-Auftrag, null wenn keiner wartet. */
    private var scanReq: ScanBroker.Request? = null

    /** Fuer welches Update (SHA-256) die Installation schon angestossen wurde. */
    private var installShownFor = ""
    /** Fuer welches Update (SHA-256) der Fehler schon gemeldet wurde. */
    private var failShownFor = ""

    /** Protokollversion der Verbindung (0 = keine). */
    private var proto = 0

    /** Zuletzt gesendeter Code je Scan-Auftrag, damit derselbe Code nicht zweimal geht. */
    private var lastSentScanId = ""
    /**
     * Only the last code is remembered, so within one request the sequence A, B, A sends A twice.
     * A new request id lets the same text go out again.
     */
    private var lastSentCode = ""

    /** Angenommene Seiten des laufenden Dokuments. */
    private val docPages = ArrayList<PdfWriter.Page>()
    /**
     * Patient the current document belongs to, fixed by its first page. onPatient compares the new
     * patient against it to send or drop an unfinished document.
     */
    private var docPatId: Long = NO_PATIENT
    private var docPatName = ""
    /** Die Seite, deren Ecken gerade korrigiert werden. */
    private var docEdit: Bitmap? = null
    /**
     * True while the worker warps an accepted page. A page captured in the meantime cannot be
     * accepted and stays on the corner screen until the flag is cleared on the UI thread.
     */
    private var docBusy = false

    /** Ob gerade Fotos aufgenommen werden koennen. */
    private val canShoot: Boolean get() = connected && patId > 0 && !capturing
    /** Dokumentmodus aktiv: der Ausloeser nimmt Seiten auf. */
    private val docActive get() = app.documentWanted && connected && proto == 2 && patId > 0 && scanReq == null

    /** Installation nachholen, sobald die Berechtigung dazu erteilt ist. */
    private var installAfterPermission = false
    /**
     * Non-cancelable notice from installUpdateNow. It is kept so that a repeated call reuses the
     * dialog already showing, and so that onInstallFailed and the delayed close can dismiss it.
     */
    private var updateDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as IrisApp
        app.ensureStarted()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupStatusBarInsets()

        settings = AppSettings(this)
        // hotspotOff is still false at this point, so the initial text reads either blocked or no
        // connection.
        patName = noConnectionText()
        // The zoom lambda reads camera only when it runs. Assigning camera on the next line is
        // enough, because the scanner is attached as the analyzer only afterwards.
        scanner = CodeScanner(::onCode) { zoom -> camera.zoomForCode(zoom) }
        camera = CameraController(this, this, binding.preview)
        // Gespeicherte Aufloesung, sonst die alte Einstellung, sonst die Voreinstellung.
        camera.resolution = settings.resolution ?: settings.legacyResolution ?: PictureResolution.DEFAULT
        camera.flash = settings.flash
        camera.wide = settings.wide; camera.analyzer = scanner
        // Each time the camera reports it is bound, the lens label and the resolution spinner are
        // rebuilt, since fillResolutions reads camera.offeredResolutions().
        camera.onBound = { updateCameraButtons(); fillResolutions() }
        orientation = OrientationTracker(this) { onOrientationChanged(it) }
        setupControls()
        updateFlashIcon()
        setupAbout()

        // The callback is always enabled, so back never finishes the activity directly; onBack
        // decides between leaving a sub-screen, doing nothing in kiosk mode, or asking before
        // finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBack()
        })

        // onResume registers again. onDestroy clears the slot only if it still points at this
        // instance, so a newer activity keeps its own registration.
        app.uiListener = this

        if (app.serverError != null)  // der Server ist nicht hochgekommen
            Toast.makeText(this, R.string.port_busy, Toast.LENGTH_LONG).show()
        settings.hadError = false     // jeder neue Start beginnt fehlerfrei

        // Runs last, because camera.start needs the camera settings above. If the permission is
        // denied, the controls stay wired but there is no preview.
        ensureCameraPermission()
    }

    override fun onResume() {
        super.onResume()

        // Im Kioskbetrieb uebernimmt die Home-Instanz; diese hier gibt ab.
        if (!Kiosk.isHomeInstance(intent) && Kiosk.isActive(this) && Kiosk.homeReady(this)) {
            // finish followed by return, so none of the resume work below runs for the instance
            // that is being left.
            Kiosk.goHome(this); finish(); return
        }

        app.uiListener = this
        PackageReplacedReceiver.dismiss(this)
        Kiosk.onResume(this)
        orientation.start(); hideNavigationBar()
        // Ein Update wartet darauf, installiert zu werden: dieser Schirm, nicht die Vorschau.
        if (settings.updateReady) showScreen(Screen.Install) else { app.legacyServer.unpause(); showScreen(Screen.Preview); restartConnectionTimeout() }
        // Ein schon gescheitertes Update nicht erneut melden.
        if (app.updates.status.state == UpdateReceiver.State.FAILED)
            // Recording the hash before calling onUpdateStatus below keeps a failure that was
            // already reported from being toasted again on every resume.
            failShownFor = app.updates.status.sha256
        // Replays the current update state and item counts, so the update button, info line and
        // progress spinner match the state at resume time.
        onUpdateStatus(app.updates.status)
        onItemsChanged()
        // startInstall sets installAfterPermission when ApkInstaller.install returns false. On
        // return, once installs are allowed (below API 26 this is assumed), the install is retried
        // once and the flag is cleared.
        if (installAfterPermission
            && (Build.VERSION.SDK_INT < 26 || packageManager.canRequestPackageInstalls())
        ) {
            installAfterPermission = false
            startInstall()
        }
    }

    /**
     * The first poll is posted rather than run directly, so it and each of its reposts stay on the
     * handler, and the removeCallbacks in onStop cancels the whole chain.
     */
    override fun onStart() {
        super.onStart()
        handler.post(hotspotCheck)
    }

    override fun onStop() {
        handler.removeCallbacks(hotspotCheck)
        super.onStop()
    }

    override fun onPause() {
        orientation.stop()
        super.onPause()
    }

    override fun onDestroy() {
        if (app.uiListener === this) app.uiListener = null
        // Null as the token removes every pending runnable and message, including the anonymous
        // update-dialog delays that no field refers to.
        handler.removeCallbacksAndMessages(null)
        camera.shutdown()
        scanner.close()
        worker.shutdown()
        super.onDestroy()
    }

    // ---------- Berechtigung -----------------------------------------------------------------

    private val requestCamera =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) camera.start() else toast(R.string.camera_denied)
        }

    /**
     * Three paths. If the permission is already granted, the camera starts at once. After an
     * earlier refusal, a rationale dialog comes before the request. Otherwise the system request
     * is launched directly. Both requests end in the requestCamera callback, which starts the
     * camera or shows a toast.
     */
    private fun ensureCameraPermission() {
        when {
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED -> camera.start()
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ->
                AlertDialog.Builder(this).setMessage(R.string.camera_rationale)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        requestCamera.launch(Manifest.permission.CAMERA)
                    }
                    .show()
            else -> requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    // ---------- Bedienung ---------------------------------------------------------------------

    private fun setupControls() {
        binding.btnTakePicture.setOnClickListener { onShutter() }

        binding.btnFlash.setOnClickListener {
            vibrate()
            // Flash cycles Auto to On to Off and back to Auto. The choice is saved in settings, so
            // onCreate restores it on the next start.
            camera.flash = when (camera.flash) {
                FlashSetting.Auto -> FlashSetting.On
                FlashSetting.On   -> FlashSetting.Off
                FlashSetting.Off  -> FlashSetting.Auto
            }
            settings.flash = camera.flash
            updateFlashIcon()
        }

        binding.btnAboutBack.setOnClickListener { vibrate()
            // One button toggles between the preview and the about screen; showScreen swaps its
            // icon to a back arrow on the about screen.
            showScreen(if (screen == Screen.About) Screen.Preview else Screen.About)
        }

        // Retry after an update timeout: the legacy server is allowed through again and a fresh
        // sixty-second timeout is armed. Removing the old one first keeps only one timeout
        // pending.
        binding.btnRestartUpdate.setOnClickListener {
            toast(R.string.update_restarted_toast)
            app.legacyServer.unpause()
            showScreen(Screen.Loading)
            handler.removeCallbacks(updateTimeout)
            handler.postDelayed(updateTimeout, UPDATE_TIMEOUT_MS)
        }
        binding.btnInstall.setOnClickListener {
            vibrate()
            startInstall()
        }
        // showScreen shows this button only when settings.updateReady is false, so a ready update
        // file cannot be left behind through it.
        binding.btnInstallLater.setOnClickListener {
            showScreen(Screen.Preview)
        }
        binding.btnUpdate.setOnClickListener {
            installUpdateNow()
        }
        setupMaintenanceGesture()
        // Lens cycle: wide, then main at 1x, then 2x, then the tele stage if it is above 2x, then
        // back to 1x with wide if that lens exists. With wide available and teleStage 5, presses
        // go wide, 1x, 2x, 5x, wide. With teleStage 2, the press after 2x goes straight back to
        // wide.
        binding.btnWide.setOnClickListener {
            vibrate()
            val tele = camera.teleStage
            when {
                camera.wide && camera.wideAvailable -> camera.wide = false
                camera.zoom == 1f -> camera.zoom = 2f
                camera.zoom == 2f && tele > 2f -> camera.zoom = tele
                else -> { camera.zoom = 1f; if (camera.wideAvailable) camera.wide = true }
            }; settings.wide = camera.wide
            updateCameraButtons()
        }
        binding.lblInfo.setOnClickListener { askOtherItems() }
        // Opens the hotspot settings only while the hotspot poll has found the hotspot off and no
        // client is connected; otherwise the tap does nothing.
        binding.lblStatus.setOnClickListener { if (hotspotOff && !connected) Hotspot.openSettings(this) }

        // Dokument: Seite annehmen, naechste Seite oder Fertig.
        binding.btnDocAccept.setOnClickListener { vibrate(); acceptDocumentPage(false) }
        binding.btnDocDone.setOnClickListener { vibrate(); acceptDocumentPage(true) }
        binding.btnDocRetake.setOnClickListener { retakeDocumentPage() }
        // After confirmation, the accepted pages are dropped without being sent. A page still on
        // the corner screen is not affected.
        binding.btnDocCancel.setOnClickListener {
            AlertDialog.Builder(this).setMessage(R.string.doc_cancel_question)
                .setPositiveButton(android.R.string.ok) {
                    _, _ -> docPages.clear(); updateDocBar()
                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        // Antippen der Vorschau: Fokus in diesen Punkt.
        binding.preview.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                vibrate()
                // The touch position becomes a metering point for focus. The listener returns
                // true, so the preview consumes every touch, including those that are not
                // ACTION_UP.
                camera.focus(camera.meteringPoint(event.x, event.y))
            }
            true
        }
    }

    /** Linsenknopf, Ausloeser und Blitz an Kamera und Schirm anpassen. */
    private fun updateCameraButtons() {
        // Label choice: a wide lens with a known factor from 0.1 to 0.99 shows that factor with
        // one decimal in German format, so 0.6 reads "0,6". A wide lens without such a factor
        // shows W. A zoom above 1 shows the rounded effective zoom, so 2.4 becomes 2. Otherwise
        // the main-lens label is shown.
        binding.btnWide.text = when {
            camera.wide && camera.wideAvailable && camera.wideFactor in 0.1f..0.99f -> getString(R.string.lens_wide, String.format(Locale.GERMANY, "%.1f", camera.wideFactor))
            camera.wide && camera.wideAvailable -> "W"
            camera.zoom > 1f -> getString(R.string.lens_zoom, camera.effectiveZoom.roundToInt())
            else -> getString(R.string.lens_main)
        }
        // In code mode, flash is disabled and the shutter hidden. The shutter also appears only on
        // the preview screen, and isShutterKey relies on that visibility for the volume keys.
        binding.btnFlash.isEnabled = camera.mode != CameraMode.Code

        binding.btnTakePicture.visibility =
            if (screen == Screen.Preview && camera.mode != CameraMode.Code) View.VISIBLE else View.GONE
    }

    /** Statuszeile (Patient oder Update-Hinweis) und Moduszeile. */
    private fun updateStatusLine() {
        // During update loading, on the error screen, or on the install screen with a ready file,
        // the status reads updating and the mode line is hidden. An install screen without a ready
        // file falls through to the normal patient line.
        if (screen == Screen.Loading || screen == Screen.Error
            || (screen == Screen.Install && settings.updateReady)) {
            binding.lblStatus.setText(R.string.updating)
            binding.lblMode.visibility = View.GONE
            return
        }
        binding.lblStatus.text = patName
        // The first match wins: scan hint, then document mode with its page count, then document
        // mode without pages, then photo mode. docActive requires scanReq to be null, so a scan
        // request always takes precedence, and every branch needs a connection.
        val mode = when {
            scanReq != null && connected -> scanReq!!.hint.ifEmpty { getString(R.string.scan_default_hint) }
            docActive && docPages.isNotEmpty() -> getString(R.string.mode_document_pages, docPages.size)
            docActive -> getString(R.string.mode_document)
            connected && patId > 0 -> getString(R.string.mode_photo)
            else -> ""
        }
        binding.lblMode.text = mode
        binding.lblMode.visibility =
            if (mode.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The shutter is disabled and capturing is set before focusing, so a second press or volume
     * key during focus is dropped by canShoot. capture runs from the focus callback whether or not
     * focus locked.
     */
    private fun onShutter() {
        if (!canShoot) return
        binding.btnTakePicture.isEnabled = false
        vibrate()
        setCapturing(true)
        // Vor dem Aufnehmen fokussieren; misslingt es, wird trotzdem aufgenommen.
        camera.focus { locked ->
            if (!locked) toast(R.string.focus_failed)
            capture()
        }
    }

    /** Lautstaerketasten loesen aus, solange der Ausloeser sichtbar ist. */
    private fun isShutterKey(keyCode: Int) =
        (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && binding.btnTakePicture.visibility == View.VISIBLE

    /**
     * Returning true keeps the system from changing the volume. Held keys repeat with repeatCount
     * above 0 and are ignored, and a disabled shutter also swallows the press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!isShutterKey(keyCode)) return super.onKeyDown(keyCode, event)
        // Haltewiederholungen loesen nicht erneut aus
        if (event.repeatCount == 0) { if (binding.btnTakePicture.isEnabled) onShutter() }
        return true
    }
    /**
     * The matching key-up is consumed too, so the volume key never reaches the system after its
     * key-down was taken.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        isShutterKey(keyCode) || super.onKeyUp(keyCode, event)

    private fun capture() {
        val pid = patId   // Auftrag merken, falls der Patient waehrend der Aufnahme wechselt
        val pname = patName
        // Orientation and lens are read when focusing finishes, which is just before the shot, and
        // are handed to the store along with the picture.
        val o = orientation.orientation
        val lens = camera.lens   // an welcher Linse aufgenommen wurde
        // In document mode the shot goes into the page flow instead, and nothing is stored here.
        if (docActive) { captureDocumentPage(pid, pname, o.uiRotation.toInt()); return }
        camera.takePicture(
            onPicture = { jpg, base ->
                try { app.store.addPhoto(pid, pname, jpg, base, o.code, o.uiRotation.toInt(), lens) }
                catch (_: Throwable) { runOnUiThread { toast(R.string.capture_failed) } }
                runOnUiThread {
                    // Runs after the store call whether it succeeded or threw, so capturing is
                    // always cleared and the shutter is re-evaluated.
                    setCapturing(false)
                    binding.btnTakePicture.isEnabled = canShoot
                    flashSent()
                }
            },
            onFailure = {
                setCapturing(false)
                toast(R.string.capture_failed)
                binding.btnTakePicture.isEnabled = canShoot
            }
        )
    }

    /**
     * Dokumentseite aufnehmen, aufrecht drehen und die Ecken erkennen; danach folgt die
     * Eckenkorrektur auf dem Dokumentschirm.
     */
    private fun captureDocumentPage(pid: Long, pname: String, rotation: Int) {
        camera.takePicture(
            onPicture = { jpg, base ->
                // Aufbereitung und Erkennen kosten Zeit; beides laeuft im Hintergrund.
                val pair = try {
                    // The angle passed is base minus the screen rotation captured at press time;
                    // for example, base 90 with rotation 90 passes 0. A null decode and an
                    // exception in either step both lead to the failure toast.
                    DocumentProcessor.decodeUpright(jpg, base - rotation)
                        ?.let { it to DocumentProcessor.detect(it) }
                } catch (_: Throwable) { null }
                runOnUiThread {
                    setCapturing(false); binding.btnTakePicture.isEnabled = canShoot
                    if (pair == null) { toast(R.string.capture_failed); return@runOnUiThread }
                    // Der Auftrag kann sich waehrend der Aufnahme erledigt haben.
                    if (pid != patId || !docActive) { pair.first.recycle(); return@runOnUiThread }
                    // A new document takes its patient from its first page. Later pages are not
                    // checked here, because onPatient sends or drops the document when the patient
                    // changes.
                    if (docPages.isEmpty()) { docPatId = pid; docPatName = pname }
                    // Only one page is edited at a time. A previous unaccepted bitmap is recycled
                    // before it is replaced and handed to the corner view.
                    docEdit?.recycle(); docEdit = pair.first
                    binding.cornerView.setImage(pair.first, pair.second)
                    showScreen(Screen.Doc)
                }
            },
            onFailure = { setCapturing(false); toast(R.string.capture_failed); binding.btnTakePicture.isEnabled = canShoot }
        )
    }

    private fun acceptDocumentPage(finish: Boolean) {
        // Without a page under edit there is nothing to accept, so the method only returns to the
        // preview.
        val src = docEdit ?: run { showScreen(Screen.Preview); return }
        if (docBusy) return
        docBusy = true
        // docEdit is cleared before the worker takes over src, so a retake or a new capture cannot
        // recycle the bitmap being warped. The worker recycles it itself in finally.
        docEdit = null
        // The corners are copied before cornerView.clear() so the worker reads the values as they
        // were at the tap.
        val corners = binding.cornerView.corners.copyOf()
        // The color setting is read at accept time, so a change in the about screen affects only
        // pages accepted afterwards.
        val gray = !settings.docColor
        binding.cornerView.clear()
        showScreen(Screen.Preview)
        worker.execute {
            val page = try {
                val warped = DocumentProcessor.warp(src, corners)
                DocumentProcessor.toPage(warped, gray)
            } catch (e: Throwable) {
                // The toast carries the exception message, or the exception class name when there
                // is no message.
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.doc_failed, e.message ?: e.javaClass.simpleName),
                        Toast.LENGTH_LONG).show()
                }
                null
            } finally { src.recycle() }
            // A failed page is simply not added, but with finish set, the pages accepted so far
            // are still sent.
            runOnUiThread {
                docBusy = false
                page?.let { docPages.add(it) }
                if (finish) finishDocument() else updateDocBar()
            }
        }
    }

    /**
     * Drops only the page under edit; pages already accepted stay in the document.
     */
    private fun retakeDocumentPage() {
        docEdit?.recycle(); docEdit = null
        binding.cornerView.clear()
        showScreen(Screen.Preview)
    }

    /** Die Seiten gehen als ein PDF an den Client. */
    private fun finishDocument() {
        // With no accepted pages this returns at once, which lets onPatient, onDocumentMode and
        // the accept path call it freely.
        if (docPages.isEmpty()) return
        // Copying and then clearing lets new pages start at once while the worker writes the PDF
        // from the copy.
        val pages = ArrayList(docPages); docPages.clear()
        // The document goes to the patient of its first page, not to whoever is current when it is
        // sent.
        val pid = docPatId; val pname = docPatName
        Toast.makeText(this, resources.getQuantityString(
            R.plurals.doc_sent, pages.size, pages.size, clientLabel()), Toast.LENGTH_SHORT).show()
        worker.execute {
            try {
                app.store.addDocument(pid, pname, PdfWriter.write(pages), pages.size)
            } catch (_: Throwable) { runOnUiThread { toast(R.string.capture_failed) } }
        }
        flashSent()
        updateDocBar()
    }

    /** Die Dokumentleiste steht nur in der Vorschau und nur mit angenommenen Seiten. */
    private fun updateDocBar() {
        binding.docBar.visibility = if (screen == Screen.Preview && docPages.isNotEmpty()) View.VISIBLE else View.GONE
        updateStatusLine()
    }

    /**
     * When the client turns document mode off, the pages accepted so far are sent and a page still
     * on the corner screen is dropped.
     */
    override fun onDocumentMode(on: Boolean) {
        if (!on) { finishDocument(); if (screen == Screen.Doc) retakeDocumentPage() }
        updateStatusLine(); updateDocBar(); updateInfo()
    }

    private fun setCapturing(capturing: Boolean) {
        this.capturing = capturing
        updateInfo()
    }

    // ---------- Codes ------------------------------------------------------------------------

    /** Ein Code wurde erkannt. Nur im Codemodus und nur auf Anforderung. */
    fun onCode(format: String, text: String) {
        // A code counts only in code mode, on the preview, with a protocol-2 connection, and only
        // while app.scans.active() returns a request.
        if (camera.mode != CameraMode.Code || screen != Screen.Preview || !connected || proto != 2) return
        val req = app.scans.active() ?: return
        // If the request rejects this format, the user is told which client wants which kind of
        // code, and nothing is sent.
        if (!req.allows(format)) {
            // Falsches Format: sagen, was erwartet wird.
            Toast.makeText(this, getString(R.string.scan_wrong_format, clientLabel(req.client), req.hint),
                Toast.LENGTH_SHORT).show()
            return
        }
        // The same text for the same request id is refused with a toast instead of being sent
        // twice.
        if (req.id == lastSentScanId && text == lastSentCode) {
            Toast.makeText(this, R.string.scan_already_sent, Toast.LENGTH_SHORT).show()
            return
        }
        // The last-sent pair is updated only when scans.add returns true, so a code that was not
        // accepted can be scanned again.
        if (app.scans.add(format, text)) {
            lastSentScanId = req.id; lastSentCode = text
            vibrate(); flashSent()
            Toast.makeText(this, getString(R.string.scan_sent, clientLabel(req.client)), Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- Statusmeldungen vom Hintergrund ----------------------------------------------

    override fun onPatient(patName: String, patId: Long, proto: Int) {
        // Ignored during update loading and on the error screen, so the updating status stays and
        // the connection timer is not restarted there.
        if (screen == Screen.Loading || screen == Screen.Error) return
        // change compares against the previous values before they are overwritten just below.
        val change = patId != this.patId || proto != this.proto
        // A patient id of 0 or below means connected without a patient, and the status then names
        // the client instead.
        this.patName = if (patId <= 0) getString(R.string.connected_no_patient, clientLabel()) else patName
        this.patId = patId; this.proto = proto; connected = true; updateStatusLine()
        binding.imgStatus.setImageResource(R.drawable.ic_status_connected)
        binding.btnTakePicture.isEnabled = canShoot
        // Every report, even with unchanged values, counts as a sign of life and pushes the
        // connection timeout eight seconds further out.
        restartConnectionTimeout()
        if (change) {
            // Patientenwechsel: ein angefangenes Dokument abschliessen
            if (docPages.isNotEmpty() && patId != docPatId) finishDocument()
            if (screen == Screen.Doc && patId != docPatId) retakeDocumentPage()
            updateDocBar()
            // Codes gibt es nur mit Protokoll 2.
            if (proto != 2 && camera.mode == CameraMode.Code) { camera.mode = CameraMode.Photo; updateCameraButtons() }
            onItemsChanged()
        }
    }

    override fun onItemsChanged() {
        // Only items of the current patient are counted, and only while connected. The spinner
        // shows while any remain.
        val pending = if (connected) app.store.countFor(patId) else 0
        binding.spinProg.visibility = if (pending > 0) View.VISIBLE else View.GONE
        if (screen == Screen.Preview) binding.btnTakePicture.isEnabled = canShoot
        updateInfo()
    }

    /** Die Infozeile: Aufnahme, Transfer, Hinweis auf andere Patienten, Update-Fortschritt. */
    private fun updateInfo() {
        val anders = if (connected) app.store.countOther(patId) else 0
        val st = app.updates.status
        // Priority: capture hint, then transfer of the current patient's items, then items of
        // other patients, then update progress. Progress is offset times 100 over size, truncated,
        // so 1,500,000 of 4,000,000 bytes shows 37.
        val text = when {
            capturing -> getString(R.string.capturing_hint)
            connected && app.store.countFor(patId) > 0 -> getString(R.string.transferring_hint)
            anders > 0 -> getString(R.string.items_other_patient, anders)
            st.state == UpdateReceiver.State.RECEIVING && st.size > 0 ->
                getString(R.string.update_progress, (st.offset * 100 / st.size).toInt())
            else -> ""
        }
        binding.lblInfo.text = text
        // The text is still set on other screens but stays hidden there, so it is correct once the
        // preview returns.
        binding.lblInfo.visibility = if (text.isEmpty() || screen != Screen.Preview) View.GONE else View.VISIBLE
    }

    /** Anklicken der Infozeile: Eintraege eines anderen Patienten zuordnen oder verwerfen. */
    private fun askOtherItems() {
        if (!connected) return
        val anders = app.store.countOther(patId)
        if (anders == 0) return
        // Three choices: assign the other patients' items to the current patient, discard them
        // after a second confirmation, or cancel. pid and pname are captured in the click
        // handlers, and the store work runs on the worker.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.items_other_question, anders, patName))
            .setPositiveButton(R.string.items_assign) { _, _ ->
                val pid = patId; val pname = patName
                // Datenbankarbeit nicht auf dem UI-Thread
                worker.execute { app.store.reassignOther(pid, pname) }
            }
            .setNegativeButton(R.string.items_discard) { _, _ ->
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.items_discard_confirm, anders))
                    .setPositiveButton(R.string.items_discard) { _, _ ->
                        val pid = patId
                        worker.execute { app.store.discardOther(pid) }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNeutralButton(android.R.string.cancel, null)
            .show()
    }

    // ---------- Update -----------------------------------------------------------------------

    override fun onUpdateStatus(status: UpdateReceiver.Status) {
        // The update button stays visible while the state is READY, as a manual way to start the
        // install.
        val ready = status.state == UpdateReceiver.State.READY
        binding.btnUpdate.visibility = if (ready) View.VISIBLE else View.GONE

        // Automatic install starts at most once per update hash, and only when updateMayInterrupt
        // allows it. installShownFor is set only when it starts, so a later status call arriving
        // when the screen is free still triggers it.
        if (ready && installShownFor != status.sha256 && updateMayInterrupt()) {
            // Einmal je Update und nur, wenn dabei nichts unterbrochen wird.
            installShownFor = status.sha256
            installUpdateNow()
        }
        if (status.state == UpdateReceiver.State.FAILED && status.message.isNotEmpty()) {
            binding.lblAboutUpdate.text = getString(R.string.update_failed_detail, status.message)
            if (failShownFor != status.sha256) {
                // Den Fehler nur einmal je Update melden.
                failShownFor = status.sha256
                Toast.makeText(this, binding.lblAboutUpdate.text, Toast.LENGTH_LONG).show()
            }
        }
        updateInfo()
    }

    /**
     * A request switches the camera to code mode, and null switches it back to photo. Since
     * docActive requires no request, a scan request also suspends the document mode display.
     */
    override fun onScanRequest(req: ScanBroker.Request?) {
        scanReq = req
        camera.mode = if (req != null) CameraMode.Code else CameraMode.Photo
        updateStatusLine()
        updateDocBar()
        updateCameraButtons()
        updateInfo()
    }

    override fun onItemsDiscarded(count: Int) {
        Toast.makeText(this, resources.getQuantityString(R.plurals.items_discarded, count, count),
            Toast.LENGTH_LONG).show()
        vibrate()
    }

    /**
     * Darf das Update jetzt ohne Rueckfrage starten? Nur in der Vorschau, ohne laufende
     * Aufnahme und ohne angefangenes Dokument.
     */
    private fun updateMayInterrupt(): Boolean =
        screen == Screen.Preview && !capturing && docPages.isEmpty() && docEdit == null

    /** Zeigt den Update-Hinweis und startet die Installation. */
    private fun installUpdateNow() {
        // A dialog that is already showing is reused, so repeated calls do not stack dialogs.
        if (updateDialog == null || updateDialog?.isShowing != true)
            updateDialog = AlertDialog.Builder(this)
            .setMessage(R.string.update_running)
            .setCancelable(false)
            .show()

        // Den Dialog sichtbar werden lassen, bevor Android das Installationsbild zeigt.
        handler.postDelayed({
            // startInstall runs 1.2 seconds after the dialog appears. The dialog then stays up to
            // twenty seconds longer unless onInstallFailed closes it first.
            startInstall()
            // Nach der Frist den Hinweis wieder schliessen.
            handler.postDelayed({
                if (!isFinishing) dismissUpdateDialog()
            }, UPDATE_DIALOG_MS)
        }, 1200)
    }

    private fun dismissUpdateDialog() {
        updateDialog?.dismiss()
        updateDialog = null
    }

    override fun onInstallFailed(message: String) {
        dismissUpdateDialog()
        Toast.makeText(this, getString(R.string.update_install_failed, message), Toast.LENGTH_LONG).show()
    }

    override fun onLegacyUpdateRequested() {
        // kein doppelter Start, solange das Paket schon laeuft oder auf die Installation wartet
        if (screen == Screen.Loading || screen == Screen.Install) return
        // The connection timeout is cancelled for the download, and onPatient returns early while
        // Loading, so it is not restarted until the update ends.
        settings.updating = true
        handler.removeCallbacks(connectionTimeout)
        showScreen(Screen.Loading)
        handler.removeCallbacks(updateTimeout)
        handler.postDelayed(updateTimeout, UPDATE_TIMEOUT_MS)
    }

    /**
     * The file path is persisted together with updateReady, so onResume brings back the install
     * screen after a restart. The legacy server stays paused until install or retry.
     */
    override fun onLegacyUpdateReceived(file: File) {
        handler.removeCallbacks(updateTimeout)
        settings.updating = false
        settings.updateReady = true
        settings.updateFilePath = file.absolutePath
        app.legacyServer.pause()
        showScreen(Screen.Install)
    }

    /**
     * hadError is persisted, and the error screen offers the restart button, which unpauses the
     * server and arms a new timeout.
     */
    private fun onUpdateTimeout() {
        app.legacyServer.pause()
        handler.removeCallbacks(connectionTimeout)
        toast(R.string.update_failed_toast)
        settings.updating = false
        settings.hadError = true
        showScreen(Screen.Error)
    }

    private fun startInstall() {
        // Zuerst das Paket des Updaters, sonst die alte Datei aus den Einstellungen.
        val verified = app.updates.status.state == UpdateReceiver.State.READY
            && app.updates.apkFile.exists()
        // The updater's file is preferred when its state is READY and the file exists. Otherwise
        // the legacy path is used, but only if updateReady is set and that file exists.
        val apk = (if (verified) app.updates.apkFile else null)
            ?: File(settings.updateFilePath).takeIf { settings.updateReady && it.exists() }
        // With no usable file, the ready flag is cleared and the normal preview returns with the
        // legacy server running again.
        if (apk == null) {
            settings.updateReady = false
            app.legacyServer.unpause()
            showScreen(Screen.Preview)
            return
        }
        // Die alte Datei wird hier erst geprueft.
        if (!verified) ApkInstaller.verify(this, apk)?.let {
            // verify returns an error text or null. A rejected legacy file is deleted and the
            // ready flag cleared, so it is not offered again.
            Toast.makeText(this, getString(R.string.update_install_failed, it), Toast.LENGTH_LONG).show()
            settings.updateReady = false
            apk.delete()
            app.legacyServer.unpause()
            showScreen(Screen.Preview)
            return
        }
        try {
            // updateReady is cleared only when install returns true. A false result arms
            // installAfterPermission for onResume, and an exception goes to onInstallFailed.
            if (ApkInstaller.install(this, apk)) settings.updateReady = false
            else { installAfterPermission = true; toast(R.string.update_allow_install) }
        } catch (e: Exception) { onInstallFailed(e.message ?: e.javaClass.simpleName) }
    }

    // ---------- Verbindung --------------------------------------------------------------------

    private fun onConnectionLost() {
        // Returns to the disconnected state: protocol 0, no scan request in app.scans, no document
        // wish. Accepted pages and their patient are left as they are.
        connected = false; proto = 0; app.scans.update(null); app.documentWanted = false
        binding.btnTakePicture.isEnabled = false
        patName = noConnectionText(); updateStatusLine()
        binding.imgStatus.setImageResource(R.drawable.ic_status_disconnected)
        onItemsChanged()
    }

    private fun restartConnectionTimeout() {
        handler.removeCallbacks(connectionTimeout)
        handler.postDelayed(connectionTimeout, CONNECTION_TIMEOUT_MS)
    }

    /**
     * Kept as fields so that removeCallbacks finds the same Runnable instances that were posted.
     */
    private val connectionTimeout = Runnable { onConnectionLost() }
    private val updateTimeout = Runnable { onUpdateTimeout() }

    /** "blockiert" solange die App nicht freigegeben ist, sonst Hotspot-Hinweis oder "keine Verbindung". */
    private fun noConnectionText() = getString(when {
        // Blocked takes precedence over the hotspot hint, and hotspotOff is only ever set true
        // while released.
        !app.released() -> R.string.blocked_status
        hotspotOff -> R.string.hotspot_off
        else -> R.string.no_connection
    })

    /** Ob der Hotspot aus ist; dann oeffnet ein Tipp auf die Statuszeile die Einstellungen. */
    private var hotspotOff = false
    /**
     * Reposts itself every five seconds between onStart and onStop. Only while disconnected and
     * released does it read the hotspot state, and it rewrites the status text only when that
     * state changes.
     */
    private val hotspotCheck = object : Runnable {
        override fun run() {
            if (!connected) {
                if (app.released()) {
                    val off = !Hotspot.isOn(this@MainActivity)
                    if (off != hotspotOff) { hotspotOff = off; patName = noConnectionText(); updateStatusLine() }
                } else hotspotOff = false
            } else hotspotOff = false
            handler.postDelayed(this, HOTSPOT_CHECK_MS)
        }
    }

    private fun updateFlashIcon() {
        binding.btnFlash.setImageResource(when (camera.flash) {
            FlashSetting.Auto -> R.drawable.ic_flash_auto
            FlashSetting.On   -> R.drawable.ic_flash_on
            FlashSetting.Off  -> R.drawable.ic_flash_off
        })
    }

    /** Kurzes Aufblitzen des Hakens nach dem Senden. */
    private fun flashSent() {
        // Cancelling first restarts the fade on quick repeats. The tick stays fully visible for
        // 400 ms and then fades over another 400 ms.
        binding.imgSent.animate().cancel()
        binding.imgSent.alpha = 1f
        binding.imgSent.animate().alpha(0f).setStartDelay(400).setDuration(400).start()
    }

    // ---------- Schirme -----------------------------------------------------------------------

    /** Zeigt nur den angeforderten Schirm. */
    private fun showScreen(s: Screen) {
        screen = s
        binding.screenLoading.visibility = if (s == Screen.Loading) View.VISIBLE else View.GONE
        binding.screenInstall.visibility = if (s == Screen.Install) View.VISIBLE else View.GONE
        binding.screenError.visibility   = if (s == Screen.Error) View.VISIBLE else View.GONE
        binding.screenAbout.visibility   = if (s == Screen.About) View.VISIBLE else View.GONE
        binding.screenDoc.visibility     = if (s == Screen.Doc) View.VISIBLE else View.GONE
        binding.previewControls.visibility = if (s == Screen.Preview) View.VISIBLE else View.GONE
        // Same condition as in updateStatusLine; on those screens the status icon becomes the
        // install image instead of the connection state.
        val updating = s == Screen.Loading || s == Screen.Error
            || (s == Screen.Install && settings.updateReady)
        updateStatusLine()
        binding.imgStatus.setImageResource(
            if (updating) R.drawable.img_install
            else if (connected) R.drawable.ic_status_connected else R.drawable.ic_status_disconnected
        )

        binding.btnInstallLater.visibility =
            if (s == Screen.Install && !settings.updateReady) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the space of the flash and lens buttons, so the layout
        // around them does not shift between screens.
        binding.btnFlash.visibility = if (s == Screen.Preview) View.VISIBLE else View.INVISIBLE
        binding.btnAboutBack.visibility = if (s == Screen.Preview || s == Screen.About) View.VISIBLE else View.GONE
        binding.btnAboutBack.setImageResource(if (s == Screen.About) R.drawable.ic_back else R.drawable.ic_about)
        // Neustart des Updates nur im Fehlerfall
        binding.btnRestartUpdate.visibility = if (s == Screen.Error) View.VISIBLE else View.GONE
        // screen was set at the top because updateCameraButtons, updateDocBar and updateInfo all
        // read it to decide visibility.
        updateCameraButtons()
        if (s == Screen.Preview) binding.btnTakePicture.isEnabled = canShoot
        binding.btnWide.visibility = if (s == Screen.Preview) View.VISIBLE else View.INVISIBLE
        updateDocBar()
        if (s == Screen.About) {
            val conn = when { !connected -> getString(R.string.conn_none); proto == 2 -> getString(R.string.conn_v2); else -> getString(R.string.conn_v1) }
            binding.lblAboutConn.text = getString(R.string.about_connection, conn)
            binding.lblAboutCameras.text = camera.diagnostics()
            binding.btnKioskRelease.visibility = if (Kiosk.isActive(this)) View.VISIBLE else View.GONE
        }
        updateInfo()
    }

    private fun setupAbout() {
        binding.lblProgName.text = getString(R.string.prog_name, BuildConfig.VERSION_NAME)
        binding.lblVersion.text = getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR))
        binding.chkDocColor.isChecked = settings.docColor
        binding.btnKioskRelease.setOnClickListener { askReleasePin() }
        // Ausschalten ueber den Power-Dialog, sonst nur ein Hinweis
        binding.btnPowerOff.setOnClickListener {
            // If showPowerDialog returns false, a hint dialog is shown instead of powering off.
            if (!PowerMenuService.showPowerDialog()) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.power_off).setMessage(R.string.power_off_hint)
                    .setPositiveButton(android.R.string.ok, null).show()
            }
        }
        binding.chkDocColor.setOnCheckedChangeListener { _, on -> settings.docColor = on }

        fillResolutions()

        binding.cmbResolution.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Skips calls for the entry already shown, including one Android may make after
                // the selection set in fillResolutions.
                if (pos == shownResolution) return
                resolutions.getOrNull(pos)?.let {
                    shownResolution = pos; settings.resolution = it; camera.resolution = it
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /** Die angebotenen Aufloesungen neu aufbauen, sobald sie sich geaendert haben. */
    private fun fillResolutions() {
        val list = camera.offeredResolutions()
        // Rebuilds only when the list changed or no adapter exists yet, so repeated onBound calls
        // leave the spinner as it is.
        if (list == resolutions && binding.cmbResolution.adapter != null) return
        resolutions = list
        // Gespeicherte Wahl zuerst; die alte Einstellung nur bei nicht gedeckelter Kamera
        var saved = settings.resolution
        if (saved == null) saved = if (camera.capped) null else settings.legacyResolution
        // A saved value that is not in the new list is replaced by camera.defaultResolution, and
        // the camera is switched to it. The saved setting itself stays unchanged until the user
        // picks an entry.
        val keep = if (saved != null && saved in list) saved else camera.defaultResolution
        if (camera.resolution != keep) camera.resolution = keep
        // indexOf gives -1 if keep is not in the list, and this is raised to 0 so the first entry
        // is shown.
        shownResolution = list.indexOf(keep).coerceAtLeast(0)
        binding.cmbResolution.adapter = ArrayAdapter(this,
            R.layout.spinner_item, list.map { camera.label(it) })
        binding.cmbResolution.setSelection(shownResolution, false)
    }

    /**
     * Order of back handling: the corner screen discards its page, the about screen and a
     * not-ready install screen return to the preview, kiosk mode does nothing, and otherwise the
     * user is asked before finish.
     */
    private fun onBack() {
        if (screen == Screen.Doc) { retakeDocumentPage(); return }
        if (screen == Screen.About) { showScreen(Screen.Preview); return }
        if (screen == Screen.Install && !settings.updateReady) { showScreen(Screen.Preview); return }
        // Im Kiosk wird die App nicht verlassen.
        if (Kiosk.isActive(this)) return
        AlertDialog.Builder(this).setMessage(R.string.exit_question)
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // ---------- Ausrichtung / Eingabe ----------------------------------------------------------

    /** Die Symbole mitdrehen, je nach Lage des Geraets. */
    fun onOrientationChanged(o: DeviceOrientation) {
        for (b in listOf(binding.btnFlash, binding.btnAboutBack, binding.btnWide)) {
            // Shortest turn: from 350 to 0, (0 - 350) % 360 is -350, and adding 360 gives 10, so
            // the icon turns 10 degrees forward instead of 350 back. The target is the current
            // rotation plus diff, so the stored rotation can grow past 360.
            var diff = (o.uiRotation - b.rotation) % 360f
            if (diff > 180f) diff -= 360f; if (diff < -180f) diff += 360f
            b.animate().rotation(b.rotation + diff).setDuration(200).start()
        }
    }

    /** Langes Druecken auf das Status-Symbol oeffnet im Kiosk die Wartung. */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupMaintenanceGesture() {
        binding.imgStatus.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    Log.i("IRIS", "Wartung: Status-Symbol gedrueckt")
                    // The press must be held for five seconds. Lifting or cancelling before then
                    // removes the pending runnable.
                    handler.postDelayed(maintenancePress, MAINTENANCE_PRESS_MS)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Log.i("IRIS", "Wartung: Status-Symbol losgelassen (${MotionEvent.actionToString(event.actionMasked)})")
                    handler.removeCallbacks(maintenancePress)
                }
            }
            true   // Ereignis immer verbrauchen, sonst kommen UP/CANCEL nicht an
        }
    }

    /**
     * Kiosk mode is checked when the runnable fires, so outside kiosk mode the long press does
     * nothing.
     */
    private val maintenancePress = Runnable {
        if (!Kiosk.isActive(this)) return@Runnable
        vibrate()
        toast(R.string.kiosk_settings_open)
        Kiosk.startMaintenance(this)
    }

    private fun askReleasePin() {
        val input = EditText(this).apply {
            // A numeric password field, so the PIN is hidden while it is typed.
            inputType = InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.kiosk_pin)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.kiosk_release).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // Ohne vom Administrator gesetzte PIN gibt es keine Freigabe.
                if (settings.kioskPin.isNotEmpty() && input.text.toString() == settings.kioskPin) confirmRelease()
                else toast(R.string.kiosk_pin_wrong)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun confirmRelease() {
        AlertDialog.Builder(this).setMessage(R.string.kiosk_release_question)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                Kiosk.release(this); toast(R.string.kiosk_released)
                binding.btnKioskRelease.visibility = View.GONE
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    // ---------- System / Helfer ---------------------------------------------------------------

    /** Systemleisten ausblenden; im Kiosk bleibt die Statusleiste sichtbar. */
    private fun hideNavigationBar() {
        val c = WindowCompat.getInsetsController(window, window.decorView)
        // Bars brought in by a swipe show only briefly and then hide again.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (Kiosk.isActive(this)) {
            c.hide(WindowInsetsCompat.Type.navigationBars())
            c.show(WindowInsetsCompat.Type.statusBars())
            c.isAppearanceLightStatusBars = false
        } else c.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Focus returns after dialogs or system overlays, and the bars are hidden again then.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideNavigationBar()
    }

    /** Inhalt randlos zeichnen und nur um Statusleiste und Kamerausschnitt nach unten ruecken. */
    private fun setupStatusBarInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.setBackgroundColor(Color.BLACK)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val p = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            // Only the top margin follows the status bar and cutout insets. Returning the insets
            // unchanged still passes them on to the children.
            lp.topMargin = p.top; v.layoutParams = lp
            insets
        }
    }

    /** Name des Clients fuer Meldungen, mit Rueckfall auf den bekannten Namen. */
    private fun clientLabel(name: String = app.clientName): String {
        // An empty name falls back to app.clientName, and a fixed label is used if that is empty
        // too.
        val label = name.ifEmpty { app.clientName }
        return label.ifEmpty { "EMIL" }
    }

    private fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    @Suppress("DEPRECATION")
    private fun vibrate() {
        // From API 31 the default vibrator comes from VibratorManager; older versions use
        // VIBRATOR_SERVICE. A device without a vibrator stays silent, and the 100 ms pulse uses
        // VibrationEffect from API 26.
        val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= 31)
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else getSystemService(VIBRATOR_SERVICE) as? Vibrator
        if (vibrator == null || !vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= 26)
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        else vibrator.vibrate(100)
    }

    /**
     * All times are in milliseconds. Every onPatient restarts the connection timeout, and the
     * hotspot poll reposts itself at its interval.
     */
    private companion object {
        /** Kein Patient gewaehlt. */
        const val NO_PATIENT = Long.MIN_VALUE
        /** Nach so langer Stille gilt die Verbindung als verloren. */
        const val CONNECTION_TIMEOUT_MS = 8000L
        /** So lange bleibt der Update-Hinweis nach dem Installationsstart stehen. */
        const val UPDATE_DIALOG_MS = 20_000L
        /** Abstand der Hotspot-Pruefung. */
        const val HOTSPOT_CHECK_MS = 5_000L
        /** So lange muss das Status-Symbol fuer die Wartung gedrueckt werden. */
        const val MAINTENANCE_PRESS_MS = 5_000L
        /** Frist fuer das Empfangen eines Updates ueber den alten Weg. */
        const val UPDATE_TIMEOUT_MS = 60_000L
    }
}
