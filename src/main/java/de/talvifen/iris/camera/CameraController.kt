package de.talvifen.iris.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
) {
    private val mainExecutor: Executor = ContextCompat.getMainExecutor(context)
    /**
     * Capture and analysis each get their own thread, so a slow analyzer cannot hold up pictures;
     * shutdown() ends both.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor()
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var wideCamera: CameraInfo? = null

    /** Wird nach (Neu‑)Bindung der Kamera gerufen. */
    var onBound: (() -> Unit)? = null

    var mode: CameraMode = CameraMode.Photo
        set(value) { if (field != value) { field = value; bind() } }

    /** Weitwinkel gewünscht; eine Änderung bindet die Kamera neu. */
    var wide: Boolean = false
        set(value) { if (field != value) { field = value; bind() } }

    /** Gewünschter Zoomfaktor. */
    var zoom: Float = 1f
        set(value) {
            if (field == value) return
            field = value
            applyZoom()
        }

    /** Gewünschter Zoom, begrenzt auf den Höchstwert der Kamera. */
    val effectiveZoom: Float
        get() = zoom.coerceAtMost(camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: zoom)

    /** Zoom auf die Kamera anwenden (nur im Fotomodus und nicht im Weitwinkel). */
    private fun applyZoom() {
        val cam = camera ?: return
        // In wide mode the zoom is fixed to the wide lens or to minZoomRatio, so a user zoom must
        // not override it; Code mode uses zoomForCode instead.
        if (mode != CameraMode.Photo || (wide && wideAvailable)) return
        // Never below 1×, so this path cannot drift into the wide range.
        cam.cameraControl.setZoomRatio(effectiveZoom.coerceAtLeast(1f))
    }

    /** Aktuelle Objektiv‑Einstellung. */
    val lens: String get() = if (wide && wideAvailable) "wide" else "main"

    /** Blitz‑Einstellung; wirkt sofort auf die laufende Aufnahme. */
    var flash: FlashSetting = FlashSetting.Off
        set(value) {
            field = value
            // Updates the live capture right away; after a rebind buildCapture reads flash again.
            imageCapture?.flashMode = value.cameraX
        }

    var analyzer: ImageAnalysis.Analyzer? = null

    /** Größte 4:3‑JPEG‑Größe der Rückkameras. */
    var maxRegular: Size? = null
        private set

    /** Gewählte Bildauflösung; eine Änderung bindet die Kamera neu. */
    var resolution: PictureResolution = PictureResolution.DEFAULT
        set(value) { if (field != value) { field = value; bind() } }

    /** true, wenn Apps ab Android 12 deutlich weniger als 22 MP bekommen. */
    val capped: Boolean
        get() = maxRegular?.let {
            // 95 % of the 22 MP area is the threshold, so a sensor only slightly below 22 MP is
            // not treated as capped.
            Build.VERSION.SDK_INT >= 31 && area(it) < area(PictureResolution.MP22.size) * 95 / 100
        } ?: false

    /** Welche wählbaren Auflösungen angeboten werden (abhängig von der Sperre). */
    fun offeredResolutions(): List<PictureResolution> {
        // MAX is removed here and only added back when the sensor is capped, so it never appears
        // twice.
        val all = PictureResolution.entries.filter { it != PictureResolution.MAX }
        val max = maxRegular
        return if (capped && max != null)
            // Sizes within 5 % of the maximum are dropped because MAX already covers them; MAX is
            // then appended once at the end.
            all.filter { area(it.size) < area(max) * 95 / 100 } + PictureResolution.MAX
        else all
    }

    /** Anzeigename einer Auflösung ("max" mit der gemessenen Größe). */
    fun label(r: PictureResolution): String {
        if (r != PictureResolution.MAX) return r.label
        val max = maxRegular ?: return "max"
        // The German locale prints a decimal comma, for example 8000x6000 (48,0MP).
        return String.format(Locale.GERMANY, "%dx%d (%.1fMP)", max.width, max.height, area(max) / 1e6)
    }

    private fun area(s: Size) = s.width.toLong() * s.height

    /** Größte 4:3‑JPEG‑Größe der Rückkameras ermitteln (normale und hochauflösende Größen). */
    private fun detectMaxRegular(p: ProcessCameraProvider) {
        if (maxRegular != null) return
        try {
            for (info in CameraSelector.DEFAULT_BACK_CAMERA.filter(p.availableCameraInfos)) {
                val cfg = Camera2CameraInfo.from(info)
                    .getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: continue
                val regular = cfg.getOutputSizes(ImageFormat.JPEG)
                    ?.filter { isFourByThree(it) }?.maxByOrNull { area(it) }
                // hochauflösende Größen stehen in einer eigenen Liste
                val unlocked = cfg.getHighResolutionOutputSizes(ImageFormat.JPEG)
                    ?.filter { isFourByThree(it) }?.maxByOrNull { area(it) }
                Log.i("IRIS", "Kamera ${Camera2CameraInfo.from(info).cameraId}: " +
                    "normal bis $regular, Hochaufloesung bis $unlocked")
                // die größte Fläche aus beiden Listen gilt
                for (c in listOfNotNull(regular, unlocked)) {
                    // Keeps the largest area over all back cameras and both lists; for example
                    // 4000x3000 (12 MP) from the regular list loses to 8000x6000 (48 MP) from the
                    // high-resolution list.
                    if (area(c) > (maxRegular?.let { area(it) } ?: 0L)) maxRegular = c
                }
            }
            Log.i("IRIS", "Kamera: bis $maxRegular, ohne 22 MP: $capped")
        } catch (e: Exception) { Log.w("IRIS", "Kamera: Aufloesungen nicht lesbar", e) }
    }

    /** Was die Voreinstellung "automatisch" bedeutet: bei gedrosseltem Sensor
     *  die höchste Auflösung, sonst ausgewogen. */
    val defaultResolution: PictureResolution
        get() = if (capped) PictureResolution.MAX else PictureResolution.DEFAULT

    /** Tatsächlich genutzte Bildgröße: gewählte Auflösung, "max" = der Sensor. */
    private fun captureSize(): Size {
        val max = maxRegular
        // A stored resolution that is no longer offered (for example after maxRegular shows the
        // sensor is capped) falls back to the default instead of requesting a size that cannot be
        // delivered.
        val r = if (resolution in offeredResolutions()) resolution else defaultResolution
        // If the sensor sizes could not be read, MAX falls back to the 8 MP size.
        return if (r == PictureResolution.MAX) max ?: PictureResolution.MP8.size else r.size
    }

    fun start() {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // bind() returns early until the provider is set, so properties changed before start()
            // only take effect from here on.
            provider = future.get()
            bind()
        }, mainExecutor)
    }

    private fun bind() {
        val p = provider ?: return
        // Vorschau immer 4:3
        val preview = Preview.Builder()
            .setResolutionSelector(ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .build())
            .build()
            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        p.unbindAll()

        // Sensorgrößen vor dem Aufbau der Aufnahme lesen: captureSize() braucht sie
        detectMaxRegular(p)

        val useCase = if (mode == CameraMode.Photo) buildCapture() else buildAnalysis()

        val cam = p.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, useCase)
        camera = cam

        // Weitwinkel vorhanden: Zoombereich unter 1× oder eine Rückkamera
        // mit deutlich breiterem Bildwinkel
        val zs = cam.cameraInfo.zoomState.value
        val zoomSmall = (zs?.minZoomRatio ?: 1f) < 1f
        // With a zoom range below 1× the logical camera already reaches the wide lens, so a
        // separate wide camera is only searched for when it does not.
        wideCamera = if (zoomSmall) null
            else widestBackCamera(p, cam.cameraInfo)
        wideAvailable = zoomSmall || wideCamera != null
        // zs is non-null here: zoomSmall is only true when zs?.minZoomRatio returned a value below
        // 1, so the !! cannot throw on this path.
        if (zoomSmall) wideFactor = zs!!.minZoomRatio
        opticalTele = opticalTeleFactor(cam.cameraInfo, zoomSmall)

        // mit eigener Weitwinkelkamera diese binden, sonst wirkt der
        // Weitwinkel über den Zoomfaktor
        if (wide && wideAvailable && mode == CameraMode.Photo) {
            val wc = wideCamera
            if (wc != null) {
                // The first binding is still needed to read the zoom state and characteristics of
                // the default camera; only then can the wide camera replace it, which requires
                // unbinding again.
                p.unbindAll()
                camera = p.bindToLifecycle(lifecycleOwner, wc.cameraSelector, preview, useCase)
            } else cam.cameraControl.setZoomRatio(zs!!.minZoomRatio)
        }
        imageCapture = useCase as? ImageCapture

        // gewählte und tatsächliche Auflösung im Log
        imageCapture?.resolutionInfo?.let {
            Log.i("IRIS", "Kamera: Fotos in ${it.resolution} (Wahl $resolution)")
        }

        // Binding resets the zoom to 1×, so a stored zoom above 1 is reapplied after every bind.
        if (zoom > 1f) applyZoom()
        onBound?.invoke()
    }

    private fun buildCapture(): ImageCapture = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setJpegQuality(JPEG_QUALITY)
        // feste Zielrotation; die Drehung wird über rotationDegrees gemeldet
        .setTargetRotation(Surface.ROTATION_0)
        .setFlashMode(flash.cameraX)
        .setResolutionSelector(
            ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(
                    ResolutionStrategy(captureSize(), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .setAllowedResolutionMode(ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                .build())
        .build()

    private fun buildAnalysis(): ImageAnalysis =
        ImageAnalysis.Builder()
            // gleiche Rotationsregel wie beim Foto
            .setTargetRotation(Surface.ROTATION_0)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    // zum Lesen genügt eine kleine Auflösung (mehr = langsamer)
                    .setResolutionStrategy(ResolutionStrategy(Size(1600, 1200),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                    .build())
            .build().apply {
                // The analyzer is read when the use case is built; setting it later only takes
                // effect after the next bind.
                analyzer?.let { setAnalyzer(analysisExecutor, it) }
            }

    /** Breiteste Rückkamera (deutlich breiter als die aktuelle) und ihr
     *  Faktor gegen die Hauptkamera. */
    private fun widestBackCamera(p: ProcessCameraProvider, current: CameraInfo): CameraInfo? {
        fun fov(info: CameraInfo): Double? = try {
            val chars = Camera2CameraInfo.from(info)
            val f = chars.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
            val s = chars.getCameraCharacteristic(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            if (f == null || s == null || f <= 0f) null else Math.toDegrees(2.0 * Math.atan(s.width / (f * 2.0)))
        } catch (e: Exception) { null }

        val mainFov = fov(current) ?: return null
        val cameras = p.availableCameraInfos
            .filter { it.lensFacing == CameraSelector.LENS_FACING_BACK && it != current }
            .mapNotNull { c -> fov(c)?.let { c to it } }
        // Faktor aus den Bildwinkeln: tan(α/2)/tan(β/2);
        // deutlich breiter (>15 %) muss es schon sein, sonst ist es nicht "wide"
        val best = cameras.filter { it.second > mainFov * 1.15 }.maxByOrNull { it.second } ?: return null
        // Ratio of half-angle tangents; for example 80° main against 120° wide gives tan 40° / tan
        // 60° ≈ 0.84 / 1.73 ≈ 0.48.
        wideFactor = (Math.tan(Math.toRadians(mainFov) / 2) / Math.tan(Math.toRadians(best.second) / 2)).toFloat()
        return best.first
    }

    /** Zoomstufe für das Tele-Objektiv (höchstens 5×); 0 ohne optisches Tele
     *  oder wenn die Kamera keine 3× erreicht */
    val teleStage: Float
        get() {
            // Factors under 2.5 count as no optical tele; the offered stage is 5× capped at
            // maxZoom and withheld if that is below 3×.
            if (opticalTele < MIN_OPTICAL_TELE) return 0f
            val max = camera?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: return 0f
            return TELE_STAGE.coerceAtMost(max).takeIf { it >= MIN_TELE_STAGE } ?: 0f
        }

    /** Optischer Tele-Faktor aus den Bildwinkeln der Teilkameras: Hauptkamera
     *  gegen die schmalste Teilkamera; 0, wenn keiner erkennbar ist.
     *  hasUltraWide: die breiteste Teilkamera ist ein Weitwinkel, die
     *  Hauptkamera also die zweitbreiteste */
    private fun opticalTeleFactor(info: CameraInfo, hasUltraWide: Boolean): Float {
        fun fov(c: CameraCharacteristics): Double? {
            val f = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
            val s = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            return if (f == null || s == null || f <= 0f) null
                else 2.0 * Math.atan(s.width / (f * 2.0))
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0f  // physicalCameraIds ab API 28
            val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            fun chars(id: String) = mgr.getCameraCharacteristics(id)
            val physical = chars(Camera2CameraInfo.from(info).cameraId).physicalCameraIds
            val fovs = physical.mapNotNull { fov(chars(it)) }.sortedDescending()
            // fovs is sorted widest first, so with an ultra-wide present the main lens is the
            // second entry.
            val main = fovs.getOrNull(if (hasUltraWide) 1 else 0)
            val tele = fovs.lastOrNull()
            // Blickwinkel → Zoom-Faktor: tan(α/2) / tan(β/2)
            if (main == null || tele == null || tele >= main) return 0f
            return (Math.tan(main / 2) / Math.tan(tele / 2)).toFloat()
        } catch (e: Exception) { return 0f }
    }

    /** Zoom im Code-Modus setzen, begrenzt auf 1 … maxZoom */
    fun zoomForCode(ratio: Float): Boolean {
        val cam = camera ?: return false
        if (mode != CameraMode.Code) return false
        val max = cam.cameraInfo.zoomState.value?.maxZoomRatio ?: return false
        cam.cameraControl.setZoomRatio(ratio.coerceIn(1f, max))
        return true
    }

    /**
     * Antastfokus: fokussieren, Ergebnis meldet sich über onResult. Die
     * Messung hält 3 Sekunden, danach kehrt die Kamera zum kontinuierlichen
     * Fokus zurück.
     */
    fun focus(point: MeteringPoint? = null, onResult: (Boolean) -> Unit = {}) {
        val cam = camera ?: return onResult(false)
        // ohne Punkt: Bildmitte
        val pt = point ?: previewView.meteringPointFactory
            .createPoint(previewView.width / 2f, previewView.height / 2f)
        val action = FocusMeteringAction.Builder(pt, FocusMeteringAction.FLAG_AF)
            .setAutoCancelDuration(3, TimeUnit.SECONDS)
            .build()
        if (!cam.cameraInfo.isFocusMeteringSupported(action)) {
            // Without focus metering support the caller is told it succeeded so that capture can
            // still go ahead.
            onResult(true)   // Gerät kann keinen Antastfokus
            return
        }
        val future = cam.cameraControl.startFocusAndMetering(action)
        // Kommt keine Rückmeldung, nach 1,2 Sekunden trotzdem melden;
        // gemeldet wird nur einmal.
        var done = false
        val failsafe = Runnable { if (!done) { done = true; onResult(true) } }
        // If the focus future never completes, the result is still reported after 1.2 s.
        previewView.postDelayed(failsafe, FOCUS_MAX_MS)
        future.addListener({
            if (done) return@addListener
            done = true
            previewView.removeCallbacks(failsafe)
            // A cancelled or failed future counts as not focused.
            onResult(try { future.get().isFocusSuccessful } catch (e: Exception) { false })
        }, mainExecutor)
    }

    /** Messpunkt an einer Stelle der Vorschau. */
    fun meteringPoint(x: Float, y: Float): MeteringPoint =
        previewView.meteringPointFactory.createPoint(x, y)

    fun takePicture(onPicture: (ByteArray, Int) -> Unit, onFailure: (Exception) -> Unit) {
        val ic = imageCapture ?: run { onFailure(IllegalStateException("Kamera nicht bereit")); return }
        ic.takePicture(captureExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                try {
                    val buffer = image.planes[0].buffer
                    // The first plane of a JPEG capture holds the whole encoded image; it is
                    // copied before close() releases the buffer.
                    val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                    // onPicture runs on the capture thread, not on the main thread; only failures
                    // are posted to the main thread.
                    onPicture(bytes, image.imageInfo.rotationDegrees)
                } catch (e: Exception) {
                    // Failures are delivered on the main thread, the same as in onError.
                    mainExecutor.execute { onFailure(e) }
                } finally {
                    image.close()
                }
            }
            override fun onError(exception: ImageCaptureException) {
                mainExecutor.execute { onFailure(exception) }
            }
        })
    }

    fun shutdown() {
        captureExecutor.shutdown()
        analysisExecutor.shutdown()
    }

    companion object {
        /**
         * Target zoom stage for telephoto; MIN_TELE_STAGE and MIN_OPTICAL_TELE bound it from below.
         */
        private const val TELE_STAGE = 5f
        private const val MIN_TELE_STAGE = 3f
        private const val MIN_OPTICAL_TELE = 2.5f
        private const val FOCUS_MAX_MS = 1_200L
        private const val JPEG_QUALITY = 95

        // 4:3 (Herstellerangaben weichen leicht ab)
        private fun isFourByThree(s: Size): Boolean =
            kotlin.math.abs(s.width * 3 - s.height * 4) <= s.width / 50
    }

    /** true, wenn ein Weitwinkel nutzbar ist (Zoom unter 1× oder eigene Rückkamera). */
    var wideAvailable: Boolean = false
        private set

    /** Faktor des erkannten Weitwinkels gegen die Hauptkamera (z.B. 0.5/0.6) */
    var wideFactor: Float = 0f
        private set

    /** Optischer Tele-Faktor aus den Teilkameras (0 = keins) */
    var opticalTele: Float = 0f
        private set

    /** Geräteauskunft: alle Kameras mit Ausrichtung, Bildwinkel, Teilkameras
     *  und Zoombereich, dazu Weitwinkel und Tele */
    fun diagnostics(): String = buildString {
        try {
            val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in mgr.cameraIdList) {
                val c = mgr.getCameraCharacteristics(id)
                val facing = when (c.get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_BACK -> "hinten"
                    CameraCharacteristics.LENS_FACING_FRONT -> "vorn"
                    else -> "extern"
                }
                // Bildwinkel aus kleinster Brennweite und Sensorgröße (Gradmaß)
                val f = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
                val s = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                val fov = if (f == null || s == null || f <= 0f) null
                    else Math.toDegrees(2.0 * Math.atan(s.width / (f * 2.0)))
                append("Kamera $id: $facing, Bildwinkel "
                    + (fov?.let { String.format("%.0f°", it) } ?: "?"))
                // physische Teilkameras einer logischen (ab Android 9)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val phys = c.physicalCameraIds
                    if (phys.isNotEmpty()) append(", Teilkameras ").append(phys.joinToString(","))
                }
                // Zoom-Bereich (Hinweis auf ein Weitwinkel-Objektiv)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let {
                        append(String.format(", Zoom %.1f–%.1f", it.lower, it.upper))
                    }
                }
                appendLine()
            }
        } catch (e: Exception) { appendLine("Kameras nicht lesbar: ${e.message}") }
        appendLine(
            if (wideAvailable) "Weitwinkel: verfügbar"
            else "Weitwinkel: von Android für Apps nicht freigegeben"
        )
        // Uses the same 2.5 threshold as teleStage.
        append(opticalTele.let { if (it >= MIN_OPTICAL_TELE) "Tele: ca. ${"%.1f×".format(it)} optisch" else "Tele: keins (Zoom ist digital)" })
    }
}
