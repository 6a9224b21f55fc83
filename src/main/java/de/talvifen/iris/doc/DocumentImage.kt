package de.talvifen.iris.doc

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure-Kotlin image analysis for finding the paper quad in a photographed page, working on
 * grayscale luminance in an [IntArray].
 *
 * The pipeline is the classic “find the bright document region” approach:
 *
 *  1. [boxBlur] knocks down noise and print detail so the page reads as one smooth white region,
 *  2. [otsu] picks a global threshold separating paper from background,
 *  3. the largest 4-connected bright blob is taken as the document,
 *  4. the blob's extreme points along the diagonals give the four page corners.
 *
 * It works on the scaled-down analysis bitmap that [DocumentProcessor] hands in; the returned quad
 * is then mapped back to full-resolution coordinates by the caller. When nothing convincing is
 * found it returns `null` and the caller falls back to a default quad.
 */
object DocumentImage {

    // Illumination-corrected levels that [enhance] maps to black and white respectively.
    private const val BLACK = 0.35f
    /**
     * A ratio of 0.35 to the background or lower turns black; 0.88 or higher turns white.
     */
    private const val WHITE = 0.88f

    /**
     * Returns the four document corners in `[tlx,tly,trx,try,brx,bry,blx,bly]` order (clockwise
     * from top-left), or `null` if no convincing document region is found. Coordinates are in the
     * pixel space of the input [gray] frame.
     */
    fun detectQuad(gray: IntArray, w: Int, h: Int): FloatArray? {
        // Rejects frames too small for the blur radius and arrays that do not match w by h.
        if (w < 8 || h < 8 || gray.size != w * h) return null
        // Smooth first so JPEG noise / print detail doesn't fragment the white region.
        val smooth = boxBlur(gray, w, h, 2)
        val t = otsu(smooth)
        val bright = BooleanArray(w * h) { smooth[it] > t }

        // Largest 4-connected bright component == the document page.
        val label = IntArray(w * h)
        // One queue shared by all components; each fill restarts at index 0, and w*h slots are
        // always enough because a pixel is queued only once.
        val queue = IntArray(w * h)
        var bestId = -1
        var bestArea = 0
        var id = 1
        for (seed in label.indices) {
            // A pixel already labelled belongs to an earlier component, so each pixel starts at
            // most one fill.
            if (!bright[seed] || label[seed] != 0) continue
            var head = 0
            var tail = 0
            queue[tail++] = seed
            label[seed] = id
            // Breadth-first fill; the final queue length is the component's area.
            while (head < tail) {
                val p = queue[head++]
                // Flat index to coordinates, for example p = 25 with w = 10 gives x = 5 and y = 2.
                val x = p % w
                val y = p / w
                if (x > 0) tail = visit(p - 1, bright, label, queue, tail, id)
                if (x < w - 1) tail = visit(p + 1, bright, label, queue, tail, id)
                if (y > 0) tail = visit(p - w, bright, label, queue, tail, id)
                if (y < h - 1) tail = visit(p + w, bright, label, queue, tail, id)
            }
            // A strict comparison keeps the earliest component found when two have the same area.
            if (tail > bestArea) { bestArea = tail; bestId = id }
            id++
        }
        // No blob, or one too small or covering nearly the whole frame -> not a document.
        if (bestId < 0 || bestArea < w * h * 0.12 || bestArea > w * h * 0.97) return null

        // Extreme points of the blob: corners = min/max of (x+y) and (x-y).
        var tlI = 0; var trI = 0; var brI = 0; var blI = 0
        var mnS = Int.MAX_VALUE; var mxS = Int.MIN_VALUE; var mnD = Int.MAX_VALUE; var mxD = Int.MIN_VALUE
        for (p in label.indices) {
            if (label[p] != bestId) continue
            val x = p % w; val y = p / w
            // Smallest x+y is the top-left; the first pixel reached wins ties, since later pixels
            // must be strictly better.
            if (x + y < mnS) { mnS = x + y; tlI = p }
            if (x + y > mxS) { mxS = x + y; brI = p }
            // Largest x-y is the top-right and smallest is the bottom-left.
            if (x - y > mxD) { mxD = x - y; trI = p }
            if (x - y < mnD) { mnD = x - y; blI = p }
        }
        val quad = floatArrayOf(
            (tlI % w).toFloat(), (tlI / w).toFloat(),
            (trI % w).toFloat(), (trI / w).toFloat(),
            (brI % w).toFloat(), (brI / w).toFloat(),
            (blI % w).toFloat(), (blI / w).toFloat(),
        )
        // Reject degenerate/too-small quads — better to fall back than crop a sliver.
        if (area(quad) < w * h * 0.10) return null
        return quad
    }

    /** Labels [q] with [id] and appends it to [queue] if it is bright and unlabelled; returns the new tail. */
    private fun visit(q: Int, bright: BooleanArray, label: IntArray, queue: IntArray, tail: Int, id: Int): Int {
        if (bright[q] && label[q] == 0) {
            label[q] = id
            queue[tail] = q
            return tail + 1
        }
        return tail
    }

    /** Shoelace area of a quad. */
    fun area(q: FloatArray): Double {
        var a = 0.0
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            // Shoelace term x_i*y_j - x_j*y_i, computed in Double so large pixel coordinates keep
            // their precision.
            a += q[i * 2].toDouble() * q[j * 2 + 1] - q[j * 2].toDouble() * q[i * 2 + 1]
        }
        return abs(a) / 2.0
    }

    /** Otsu's method: the gray level maximising between-class variance. */
    fun otsu(gray: IntArray): Int {
        val hist = IntArray(256)
        // Values are clamped so out-of-range input cannot index past the 256 histogram bins.
        for (v in gray) hist[v.coerceIn(0, 255)]++
        val total = gray.size.toDouble()
        var sum = 0.0
        for (i in 0 until 256) sum += i.toDouble() * hist[i]
        var sumB = 0.0
        var wB = 0.0
        // Stays 127 only when the input holds a single gray level.
        var best = 127
        var bestVar = -1.0
        for (t in 0 until 256) {
            wB += hist[t]
            if (wB == 0.0) continue
            val wF = total - wB
            // Once every pixel is in the background class, no higher threshold can split the data.
            if (wF == 0.0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val v = wB * wF * (mB - mF) * (mB - mF)
            if (v > bestVar) { bestVar = v; best = t }
        }
        return best
    }

    /** Separable box blur with edge clamping; returns a new array, [src] is untouched. */
    fun boxBlur(src: IntArray, w: Int, h: Int, r: Int): IntArray {
        val tmp = IntArray(w * h)
        val out = IntArray(w * h)
        val div = 2 * r + 1
        for (y in 0 until h) { // horizontal
            var acc = 0
            // Seeds the window with clamped neighbours, so edge pixels repeat past the border.
            for (dx in -r..r) acc += src[y * w + dx.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                tmp[y * w + x] = acc / div
                // Sliding window: add the pixel entering on the right and drop the one leaving on
                // the left, O(1) per pixel for any r.
                acc += src[y * w + min(x + r + 1, w - 1)] - src[y * w + max(x - r, 0)]
            }
        }
        for (x in 0 until w) { // vertical
            var acc = 0
            for (dy in -r..r) acc += tmp[dy.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                out[y * w + x] = acc / div
                acc += tmp[min(y + r + 1, h - 1) * w + x] - tmp[max(y - r, 0) * w + x]
            }
        }
        return out
    }

    /**
     * Normalises [gray] against the estimated [background] illumination: the ratio
     * pixel / background is stretched linearly so that [BLACK] maps to 0 and [WHITE] to 255,
     * and the result is clamped to 0..255.
     */
    fun enhance(gray: IntArray, background: IntArray): IntArray {
        val span = WHITE - BLACK
        val out = IntArray(gray.size)
        for (p in gray.indices) {
            // At least 1 so a black background pixel cannot divide by zero.
            val bg = background[p].coerceAtLeast(1)
            val s = gray[p].toFloat() / bg // illumination-corrected: >=1 for bg, <1 for ink
            // For example s = 0.615 gives (0.615-0.35)/0.53*255 ≈ 127.
            out[p] = (((s - BLACK) / span) * 255f).toInt().coerceIn(0, 255)
        }
        return out
    }
}
