// Stand-in for the device's camera: frames of CameraSensor.scene for an analyzer, one at a time, every 250 ms.
package androidx.camera.core

import android.graphics.ImageFormat
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Bildanalyse: liefert Bilder an den Analyzer, das naechste erst, wenn das vorige geschlossen ist. */
class ImageAnalysis private constructor(private val selector: ResolutionSelector?) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var target: Pair<Executor, Analyzer>? = null
    private var frames: Thread? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { target = executor to analyzer }

    override fun bind(info: CameraInfo) {
        val size = selector.outputSize(info, ImageFormat.YUV_420_888)
        val free = AtomicBoolean(true)
        frames = Thread {
            try {
                while (true) {
                    Thread.sleep(FRAME_MS)
                    // A frame still open means the analyzer is busy; like KEEP_ONLY_LATEST, no frame is queued.
                    val (executor, analyzer) = target ?: continue
                    if (!free.compareAndSet(true, false)) continue
                    val image = SensorYuvImage(CameraSensor.frame(size, info.orientation))
                    val proxy = SensorImageProxy(image.planes.map { it.buffer }, info.orientation, image) { free.set(true) }
                    executor.execute { analyzer.analyze(proxy) }
                }
            } catch (e: InterruptedException) { // unbound
            } catch (e: RejectedExecutionException) { // the app shut its executor down
            }
        }.apply { isDaemon = true; name = "camera-frames"; start() }
    }

    override fun unbind() { frames?.interrupt(); frames = null }

    class Builder {
        private var selector: ResolutionSelector? = null
        /**
         * Ignored: rotationDegrees is always the sensor orientation.
         */
        fun setTargetRotation(rotation: Int) = this
        /**
         * Ignored: frames are always dropped while one is open, even when blocking is asked for.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageAnalysis(selector)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_MS = 250L
    }
}
