package de.talvifen.iris.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Die Lage des Telefons leitet Iris direkt aus der Gravitation
 * (Accelerometer) ab; der Bildschirm-Drehsperre-Schalter spielt keine Rolle.
 *
 * Die Winkel werden vektoriell gemittelt, damit der Mittelwert an der
 * ±180°-Grenze nicht zwischen den Lagen springt.
 */
class OrientationTracker(
    context: Context,
    private val onChanged: (DeviceOrientation) -> Unit,
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val handler = Handler(Looper.getMainLooper())

    /** Zuletzt gemeldete Lage. */
    var orientation: DeviceOrientation = DeviceOrientation.Portrait
        private set

    /**
     * Written by the sensor thread and read by the main-thread tick, hence volatile.
     */
    @Volatile
    private var accelX = 0f

    /**
     * Starts with 9.81 on y, gravity for an upright phone, so the first samples read as Portrait.
     */
    @Volatile
    private var accelY = 9.81f

    /** Gesammelte Winkel; die Lage wird nach jeweils [SAMPLES] Abtastungen neu bestimmt. */
    private val samples = ArrayList<Int>(SAMPLES)

    fun start() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        // Removing first keeps repeated start calls from running several tick loops.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, INTERVAL_MS)
    }

    fun stop() {
        handler.removeCallbacks(tick)
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        accelX = event.values[0]
        accelY = event.values[1]
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Reschedules itself every INTERVAL_MS until stop removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            sample()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    private fun sample() {
        // Neigungswinkel in Grad, 0 = hochkant.
        val tilt = Math.toDegrees(
            atan2(accelX.toDouble(), (-accelY).toDouble()),
        ).roundToInt().let { if (it < 0) it + 180 else it - 180 }

        samples.add(tilt)
        if (samples.size < SAMPLES) return

        // Averaging unit vectors keeps 179 and -179 near 180 instead of averaging to 0.
        var sin = 0.0
        var cos = 0.0
        for (angle in samples) {
            val rad = Math.toRadians(angle.toDouble())
            sin += Math.sin(rad)
            cos += Math.cos(rad)
        }
        // Cleared before classifying so every decision uses a fresh batch of SAMPLES angles.
        samples.clear()
        classify(Math.toDegrees(atan2(sin / SAMPLES, cos / SAMPLES)).roundToInt())
    }

    private fun classify(tilt: Int) {
        // Exactly 45 and 135 count as Landscape, exactly -45 and -135 as
        // InvertedLandscape.
        val detected = when {
            tilt > -45 && tilt < 45 -> DeviceOrientation.Portrait
            tilt >= 45 && tilt <= 135 -> DeviceOrientation.Landscape
            tilt <= 135 && tilt >= -135 -> DeviceOrientation.InvertedLandscape
            else -> DeviceOrientation.InvertedPortrait
        }
        // onChanged is called only when the orientation actually changes.
        if (detected != orientation) {
            orientation = detected
            onChanged(detected)
        }
    }

    private companion object {
        /** Abtastintervall. */
        const val INTERVAL_MS = 100L

        /** Mittelwert über 5 Abtastungen (0,5 s). */
        const val SAMPLES = 5
    }
}
