/*
 * Drives one Robolectric-hosted MainActivity from a stream of text commands until the stream ends
 * or says quit. A daemon thread only copies input lines into a blocking queue. The test thread
 * alone works on the phone. On each pass it advances the main looper by the real milliseconds
 * elapsed, takes at most one line, hands it to command and then calls Phone.idle. Commands find
 * views by resource id name and act through clicks, synthetic touch and key events, the latest
 * dialog, the shadow sensor manager or the camera scene. screen and shot report back on standard
 * output through say.
 */
package de.talvifen.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSensor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The app's host: Robolectric plays the phone. It boots IrisApp from the manifest, provisions the device as its
 * administrator does (device owner, one back camera, accelerometer), starts MainActivity from HOME and then runs in
 * real time, the main looper's clock following the wall clock, so that the servers on 50000/50001 answer a desktop
 * client and the app's timers fire. Commands (one a line) come from the file or FIFO named by -Diris.input, else from
 * standard input; see README.md. Not part of the test run (surefire leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
class IrisHost {
    /**
     * Set in run before the input thread starts. allow drives its pause/resume lifecycle.
     */
    private lateinit var phone: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Installer session ids already printed by screen, so each session is announced once however
     * often screen runs.
     */
    private val sessionsShown = HashSet<Int>()
    /**
     * Fetched again from the application on every access. run registers the accelerometer on this
     * manager, and tilt asks the same manager for the default accelerometer.
     */
    private val sensors get() = Phone.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test fun run() {
        // The sensor must exist before the activity starts, and tilt relies on getDefaultSensor
        // returning it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        phone = Phone.start()
        activity = phone.get()
        val lines = LinkedBlockingQueue<String>()
        // A path in the iris.input system property takes precedence over standard input. A missing
        // file fails here with FileNotFoundException, before the loop starts.
        val input: InputStream = System.getProperty("iris.input")?.let { FileInputStream(it) } ?: System.`in`
        // A blocking read on this thread never stalls the looper. At end of input it queues quit,
        // so the loop stops only after every earlier line has been handled.
        Thread({
            input.bufferedReader().useLines { all -> all.forEach { lines.put(it) } }
            lines.put("quit")
        }, "iris-host-input").apply { isDaemon = true }.start()
        say("bereit: v1 auf 50000, v2 auf 50001")
        // Monotonic milliseconds of the last looper advance. nanoTime keeps the advance
        // independent of changes to the wall clock, and the last < t guard never idles for a
        // negative span.
        var last = System.nanoTime() / 1_000_000
        // While the wall clock is before this value, no line is taken but the looper keeps
        // advancing. The initial 0 means no wait is pending.
        var waitUntil = 0L
        while (true) {
            val now = System.currentTimeMillis()
            // Each pass blocks for about 10 ms at most, sleeping during a wait or polling the
            // queue otherwise. The phone clock therefore moves in small steps even when no input
            // arrives.
            val line = if (now < waitUntil) { Thread.sleep(10); null } else lines.poll(10, TimeUnit.MILLISECONDS)
            run {  // the phone's clock follows the wall clock
                val t = System.nanoTime() / 1_000_000
                // For example, if 37 ms passed since the last pass, idleFor(37 ms) runs every task
                // and timer that falls due in that span. Posted callbacks, such as the release
                // posted by hold, therefore fire at real times.
                if (last < t) shadowOf(activity.mainLooper).idleFor(t - last, TimeUnit.MILLISECONDS)
                last = t
            }
            if (line.isNullOrBlank()) continue
            // The line is split on runs of whitespace, and w[0] is the command. A missing argument
            // throws IndexOutOfBoundsException, which the catch below reports without ending the
            // host.
            val w = line.trim().split(Regex("\\s+"))
            try {
                // For example, "wait 500" read at now=1000 sets waitUntil=1500, so the lines
                // queued after it are taken only from 1500 on.
                when (w[0]) {
                    "quit" -> break
                    "wait" -> waitUntil = now + w[1].toLong()
                    else -> command(w, line.trim())
                }
            } catch (e: Exception) {
                // Any failing command, such as an unknown name, a bad number or a missing dialog,
                // is printed, and the loop goes on with the next line.
                say("Fehler: $e")
            }
            // Runs after every handled command, including one that failed.
            Phone.idle()
        }
        // Reached only through quit, including the quit queued at end of input.
        activity.finish()
        Phone.stop()
    }

    /**
     * w holds the words of the command. line is the whole trimmed text, which type needs because
     * its text may contain spaces. Unknown commands and unknown keys throw through error, and run
     * reports them.
     */
    private fun command(w: List<String>, line: String) {
        when (w[0]) {
            "tap" -> usable(w[1])?.performClick()
            "hold" -> {
                // If the view is hidden or disabled, usable has already announced it and the
                // command does nothing.
                val v = usable(w[1]) ?: return
                touch(v, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f)
                // The release is posted with the given delay in milliseconds, so the looper
                // advance in run delivers ACTION_UP only after that much real time. For example,
                // "hold imgStatus 5000" keeps the finger down for 5 s.
                v.postDelayed({ touch(v, MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f) }, w[2].toLong())
            }
            "touch" -> view(w[1]).let { touch(it, MotionEvent.ACTION_DOWN, w[2].toFloat(), w[3].toFloat()); touch(it, MotionEvent.ACTION_UP, w[2].toFloat(), w[3].toFloat()) }
            "drag" -> view(w[1]).let {
                // Only one MOVE is sent, jumping straight from the start point to the end point.
                // The coordinates are in the view's own space because the events go to the view
                // directly.
                touch(it, MotionEvent.ACTION_DOWN, w[2].toFloat(), w[3].toFloat())
                touch(it, MotionEvent.ACTION_MOVE, w[4].toFloat(), w[5].toFloat())
                touch(it, MotionEvent.ACTION_UP, w[4].toFloat(), w[5].toFloat())
            }
            "key" -> {
                val code = when (w[1]) {
                    "volume_up" -> KeyEvent.KEYCODE_VOLUME_UP
                    "volume_down" -> KeyEvent.KEYCODE_VOLUME_DOWN
                    "back" -> KeyEvent.KEYCODE_BACK
                    else -> error("unbekannte Taste ${w[1]}")
                }
                // Down and up are dispatched back to back, so the key is pressed once with no
                // repeat in between.
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "check" -> (usable(w[1]) as CheckBox?)?.performClick()
            "select" -> (view(w[1]) as Spinner).setSelection(w[2].toInt())
            "dialog" -> dialog()!!.getButton(when (w[1]) {
                "positive" -> AlertDialog.BUTTON_POSITIVE
                "negative" -> AlertDialog.BUTTON_NEGATIVE
                else -> AlertDialog.BUTTON_NEUTRAL
            }).performClick()
            "type" -> findEdit(dialog()!!.window!!.decorView)!!.setText(line.substringAfter(' '))
            "tilt" -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(floatArrayOf(w[1].toFloat(), w[2].toFloat(), 0f)).build())
            "scene" -> CameraSensor.scene = File(w[1]).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                ?: error("kein Bild: ${w[1]}")
            "allow" -> {  // "allow install": the user allows installing in the settings and comes back
                // ApkInstaller.install checks this flag through canRequestPackageInstalls. The
                // pause and resume then put the activity through onPause and onResume, as on
                // return from the settings screen.
                shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                phone.pause().resume()
            }
            "screen" -> screen()
            "shot" -> shot(File(w[1]))
            else -> error("unbekannter Befehl ${w[0]}")
        }
    }

    /**
     * Turns an id name such as lblMode into a resource id of the app's package. error throws when
     * no view with that id is found.
     */
    private fun view(name: String): View {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        return activity.findViewById<View>(id) ?: error("keine Ansicht $name")
    }

    /** The view [name] if a user can operate it (shown and enabled); else says so. */
    private fun usable(name: String): View? {
        val v = view(name)
        // isShown also requires every ancestor to be visible and attached, so a view on a hidden
        // screen counts as unusable even when its own visibility is VISIBLE.
        if (v.isShown && v.isEnabled) return v
        say("nicht bedienbar: $name")
        return null
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now. The event is dispatched to the view itself, so x
        // and y are in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * Only the most recent dialog is considered. If it is not an AlertDialog or is no longer
     * showing, the result is null, and the dialog and type commands then fail on !!.
     */
    private fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * Searches depth-first with children in index order, so the first EditText found wins.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    /** Visible texts of [v] and its children: "name: text" for views with an id. */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        // An invisible or gone view hides its whole subtree, so a visible child of an invisible
        // parent is never listed.
        if (v.visibility != View.VISIBLE) return out
        // Only positive ids are looked up, and runCatching covers ids that have no entry name.
        val name = if (v.id > 0) runCatching { activity.resources.getResourceEntryName(v.id) }.getOrNull() else null
        // Branch order matters. A Button is a TextView, so it takes the first branch and gets "
        // (aus)" appended when disabled. Unnamed text views add nothing, and only ViewGroups are
        // descended into.
        when {
            v is TextView && name != null -> out += "$name: ${v.text}" + if (v is Button && !v.isEnabled) " (aus)" else ""
            v is ImageButton && name != null -> out += "$name" + if (!v.isEnabled) " (aus)" else ""
            v is ViewGroup -> for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        }
        // The marker comes after the screen's contents. For example, "[screenAbout]" follows the
        // lines of its visible children, which shows which screen is up.
        if (name != null && (name.startsWith("screen") || name == "previewControls")) out += "[$name]"
        return out
    }

    private fun screen() {
        texts(activity.window.decorView).forEach { say(it) }
        dialog()?.let { d -> say("Dialog: " + (d.findViewById<TextView>(android.R.id.message)?.text ?: "")) }
        ShadowToast.getTextOfLatestToast()?.let { say("Toast: $it") }
        // what the app opened outside itself since the last screen
        while (true) {
            // nextStartedActivity removes each intent it returns, so this loop drains them and the
            // next screen lists only newer starts.
            val i = shadowOf(Phone.app).nextStartedActivity ?: break
            say("gestartet: " + listOfNotNull(i.action, i.dataString, i.component?.flattenToShortString()).joinToString(" "))
        }
        // Sessions stay listed after they have been shown, so sessionsShown filters out the ones
        // already reported.
        for (s in Phone.app.packageManager.packageInstaller.allSessions)
            if (sessionsShown.add(s.sessionId)) say("Installer: ${s.appPackageName}")
    }

    private fun shot(file: File) {
        val root = activity.window.decorView
        // A view that has not been laid out has size 0, which createBitmap rejects, hence the
        // minimum of 1 pixel per side.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG ignores the quality argument. An existing file is overwritten.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("Bild: $file")
    }

    private fun say(s: String) {
        // Each line is flushed so that a reader on a pipe or FIFO sees it at once.
        println(s)
        System.out.flush()
    }
}
