// Stand-in for the device's camera: the preview view of the layout (stays empty; gives metering points).
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

/** Vorschau-Ansicht; Messpunkte beziehen sich auf ihre Groesse. */
class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Never supplies a surface, unlike CameraX.
     */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
    val meteringPointFactory = MeteringPointFactory(this)
}
