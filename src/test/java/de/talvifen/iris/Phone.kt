/*
 * Sets up the test phone under Robolectric and gives the tests short handles on it. start() makes
 * KioskAdmin the device owner, adds a fake back camera, grants the camera permission and then
 * launches MainActivity through its HOME intent. The app's servers are started from there, and
 * stop() has to run after each test so that the loopback ports 50000 and 50001 are free again.
 * Capture, network and update work all finish on other threads, so tests drive the main looper
 * with idle(), until() and later() instead of sleeping. V2Client and V1Client talk to the servers
 * over real sockets, framing their messages through IrisProtocol and LegacyProtocol.
 */
package de.talvifen.iris

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.PersistableBundle
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSensor
import de.talvifen.iris.legacy.LegacyProtocol
import de.talvifen.iris.protocol.IrisProtocol
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.Closeable
import java.net.Socket
import java.util.concurrent.TimeUnit

/** The phone as its administrator provisions it, with the app started from HOME; shared by the app tests. */
object Phone {
    /**
     * This is read anew on each access because Robolectric creates a fresh application for every
     * test, so a cached reference would keep the first test's instance.
     */
    val app: IrisApp get() = RuntimeEnvironment.getApplication() as IrisApp

    /** The release PIN the administrator hands over at provisioning. */
    const val PIN = "4711"

    /**
     * Sets the owner in the shadow policy manager first and then sends the provisioning-complete
     * broadcast, which carries PIN under the key kioskPin. idle() runs the main-looper work queued
     * by the broadcast, so its effects are visible when this returns.
     */
    fun deviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskAdmin::class.java))
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setClass(app, KioskAdmin::class.java)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle().apply { putString("kioskPin", PIN) }))
        idle()
    }

    /** One back camera: sensor turned by 90°, 4:3 JPEG sizes up to [max]. */
    fun addCamera(id: String = "0", max: Size = Size(4000, 3000), zoom: Float = 8f) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(chars)
        // The back lens with sensor orientation 90 makes the sensor's own pictures landscape while
        // the scene stays upright portrait, and the orientation tests rely on that difference.
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, zoom))
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(5.4f))
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Adds four sizes at full, three-quarter, half and quarter scale. For the default
        // 4000x3000 this gives 4000x3000, 3000x2250, 2000x1500 and 1000x750, all 4:3 as long as
        // [max] is.
        for (f in listOf(1f, 0.75f, 0.5f, 0.25f))
            map.addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, Size((max.width * f).toInt(), (max.height * f).toInt()))
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        // The camera exists only once it is registered with the shadow CameraManager, so this has
        // to run before the app opens its camera.
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera(id, chars)
    }

    /** Device owner (unless [owner] is false), camera, camera permission, then MainActivity from its HOME intent. */
    fun start(owner: Boolean = true, scene: Bitmap? = null): ActivityController<MainActivity> {
        // Without owner rights the app shows its blocked status and opens no port, as StartTest
        // checks.
        if (owner) deviceOwner()
        addCamera()
        // CameraSensor.scene is the picture the fake sensor delivers. It stays set until it is
        // changed, and stop() resets it to null between tests.
        CameraSensor.scene = scene
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        // setup() takes the activity through create, start, resume and visible. The idle()
        // afterwards drains whatever main-thread work the launch queued.
        return Robolectric.buildActivity(MainActivity::class.java, home).setup().also { idle() }
    }

    /** Stops the servers the app started, so the next test can listen again. */
    fun stop() {
        // Each stop is wrapped on its own, so a failing stop of one server does not skip stopping
        // the other.
        runCatching { app.server.stop() }
        runCatching { app.legacyServer.stop() }
        // a closed port is free only once its accept thread has left accept()
        Thread.getAllStackTraces().keys.filter { it.name.endsWith("-accept") }.forEach { it.join(5_000) }
        CameraSensor.scene = null
    }

    /**
     * Runs every main-looper task that is due now without moving the clock; delayed tasks wait for
     * later().
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that ends on other threads. */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
        // Uses wall-clock time, not the looper clock, because the awaited work runs on real
        // threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Results that background threads post to the main thread only become visible once the
            // looper runs, so it is drained before each check.
            idle()
            if (done()) return
            // done() is checked before the deadline, so a condition met at the last pass still
            // succeeds. Otherwise check throws IllegalStateException "timed out" instead of
            // letting the test hang.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 20 ms pause gives the other threads time to make progress between passes.
            Thread.sleep(20)
        }
    }

    /** Advances the phone's clock (timers on the main looper fire). */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    fun text(a: MainActivity, id: Int): String = a.findViewById<TextView>(id).text.toString()
    fun shown(a: MainActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Drains the looper after the click, so whatever the click handler posted is visible at once.
     */
    fun click(a: MainActivity, id: Int) { a.findViewById<View>(id).performClick(); idle() }
    /**
     * Returns the text of the most recent toast in this test, or null if none was shown; each new
     * toast replaces the previous one.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The cast fails if the most recent dialog is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogMessage(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * [which] is a DialogInterface.BUTTON_* constant. The idle() lets a dialog opened by the
     * press, such as a confirmation, show up before the next dialog() call.
     */
    fun press(which: Int) { dialog().getButton(which).performClick(); idle() }
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
}

/** A desktop client of protocol v2 on the loopback port 50001. */
class V2Client(name: String = "PC1") : Closeable {
    /**
     * Connects in the constructor, so the server must already be listening. The 20 s read timeout
     * turns a silent server into an exception rather than a hung test.
     */
    private val sock = Socket("127.0.0.1", IrisProtocol.PORT).apply { soTimeout = 20_000 }
    private val input = DataInputStream(sock.getInputStream())
    private val out = DataOutputStream(sock.getOutputStream())
    /**
     * Holds the payload bytes of the latest response; each call() replaces it, so read it before
     * the next call.
     */
    var payload: ByteArray = IrisProtocol.EMPTY

    /**
     * Every client greets with hello and its name, and ScanTest sees that name, PC1, appear in the
     * phone's toasts. The hello response is not checked here.
     */
    init { call(JSONObject().put("cmd", "hello").put("client", name)) }

    /**
     * Writes one frame of header plus data and reads exactly one response, so requests and answers
     * pair up in order on the one socket.
     */
    fun call(header: JSONObject, data: ByteArray = IrisProtocol.EMPTY): JSONObject {
        IrisProtocol.writeFrame(out, header, data)
        return IrisProtocol.readResponse(input).also { payload = it.payload }.header
    }

    /**
     * accept lists the item kinds the client will take. The scan key is added only when [scan] is
     * given.
     */
    fun poll(patId: Long, patName: String, accept: List<String> = listOf("photo"), scan: JSONObject? = null): JSONObject =
        call(JSONObject().put("cmd", "poll").put("patId", patId).put("patName", patName)
            .put("accept", JSONArray(accept)).apply { if (scan != null) put("scan", scan) })

    /**
     * Returns true for the first ack of an item; a repeated ack of the same id comes back false in
     * the tests.
     */
    fun ack(itemId: String): Boolean = call(JSONObject().put("cmd", "ack").put("itemId", itemId)).getBoolean("known")

    override fun close() = sock.close()
}

/** A desktop client of protocol v1 on the loopback port 50000. */
class V1Client : Closeable {
    private val sock = Socket("127.0.0.1", LegacyProtocol.PORT).apply { soTimeout = 20_000 }
    private val input = DataInputStream(sock.getInputStream())
    private val out = DataOutputStream(sock.getOutputStream())

    /**
     * Sends one text request and returns the raw reply bytes. Callers decode them as text, since
     * v1 replies, including Base64 photos, are ASCII strings.
     */
    fun request(text: String): ByteArray {
        LegacyProtocol.writeRequestText(out, text)
        return LegacyProtocol.readResponse(input)
    }

    override fun close() = sock.close()
}
