package de.talvifen.iris.doc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import de.talvifen.iris.R
import kotlin.math.hypot

/**
 * Shows the photo together with the four corner points detected for it. The points can be dragged
 * individually to follow the paper edge; the polygon drawn between them gives instant feedback on
 * what will be cut out. Coordinates are managed in bitmap space and only mapped to view space for
 * drawing and hit-testing.
 */
class CornerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    // [tlx,tly,trx,try,brx,bry,blx,bly] in bitmap pixel coordinates.
    var corners = FloatArray(8)
        private set

    private val toView = Matrix()
    private val toBitmap = Matrix()
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val accent = ContextCompat.getColor(context, R.color.iris_accent)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent; style = Paint.Style.STROKE; strokeWidth = 3f * resources.displayMetrics.density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val shadePaint = Paint().apply { color = Color.argb(110, 0, 0, 0) }
    private val handleRadius = 14f * resources.displayMetrics.density
    private val touchRadius = 48f * resources.displayMetrics.density
    /**
     * Index 0..3 of the corner being dragged, or -1 when no drag is active.
     */
    private var dragging = -1

    fun setImage(bmp: Bitmap, quad: FloatArray) {
        bitmap = bmp
        // Copied so later drags never write into the caller's array.
        corners = quad.copyOf()
        updateMatrix()
        invalidate()
    }

    fun clear() {
        bitmap = null
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateMatrix()

    private fun updateMatrix() {
        val bmp = bitmap ?: return
        // Before layout the view has no size, so no matrix can be built; onSizeChanged calls this
        // again once it does.
        if (width == 0 || height == 0) return
        // Leave margin so handles near the image border can still be grabbed.
        val margin = handleRadius * 1.5f
        toView.setRectToRect(
            RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()),
            RectF(margin, margin, width - margin, height - margin),
            Matrix.ScaleToFit.CENTER,
        )
        // The inverse maps touch positions back to bitmap pixels; kept alongside toView so both
        // stay in step.
        toView.invert(toBitmap)
    }

    override fun onDraw(canvas: Canvas) {
        val bmp = bitmap ?: return
        canvas.drawBitmap(bmp, toView, bmpPaint)

        // Corner path in view space.
        val pts = corners.copyOf()
        toView.mapPoints(pts)
        val path = Path().apply {
            moveTo(pts[0], pts[1])
            for (i in 1 until 4) lineTo(pts[i * 2], pts[i * 2 + 1])
            close()
        }

        // Dim everything outside the corner polygon to make the selection obvious.
        val outside = Path().apply {
            val full = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
            toView.mapRect(full)
            addRect(full, Path.Direction.CW)
            // With EVEN_ODD the polygon cuts a hole in the image rectangle, so only the area
            // outside the quad is shaded.
            addPath(path)
            fillType = Path.FillType.EVEN_ODD
        }
        canvas.drawPath(outside, shadePaint)

        canvas.drawPath(path, linePaint)
        for (i in 0 until 4) {
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], handleRadius, handlePaint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val bmp = bitmap ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val pts = corners.copyOf()
                toView.mapPoints(pts)
                var best = -1
                // Starts at touchRadius, so a touch farther than that from every handle selects
                // nothing.
                var bestD = touchRadius
                for (i in 0 until 4) {
                    val d = hypot(pts[i * 2] - e.x, pts[i * 2 + 1] - e.y)
                    if (d < bestD) { bestD = d; best = i }
                }
                dragging = best
                // Returning false when no handle was hit stops this gesture from delivering MOVE
                // events here.
                return best >= 0
            }
            MotionEvent.ACTION_MOVE -> if (dragging >= 0) {
                val pt = floatArrayOf(e.x, e.y)
                // Dragging is done in bitmap space so the stored corners stay independent of view
                // size and scale.
                toBitmap.mapPoints(pt)
                // Keep points within the bitmap so the perspective transform stays valid.
                corners[dragging * 2] = pt[0].coerceIn(0f, bmp.width.toFloat())
                corners[dragging * 2 + 1] = pt[1].coerceIn(0f, bmp.height.toFloat())
                invalidate()
                return true
            }
            // Dragging ends on UP or CANCEL so a stray later MOVE cannot move a corner.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = -1
        }
        return true
    }
}
