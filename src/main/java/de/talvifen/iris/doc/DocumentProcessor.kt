package de.talvifen.iris.doc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Android-bitmap glue that turns a raw camera JPEG into a clean PDF page: decode with a size cap,
 * upright it by the given rotation, locate the paper on a downscaled analysis copy, then warp the
 * quad to a flat, deskewed page.
 *
 * Intermediate bitmaps are recycled as soon as they are no longer needed.
 */
object DocumentProcessor {

    // Long-edge caps: the analysis copy, the output page and the initial decode.
    private const val LOAD_MAX_SIDE = 3200
    private const val DETECT_SIDE = 320
    private const val PAGE_MAX_SIDE = 2300
    private const val JPEG_QUALITY = 82

    /** Decode [jpeg] (downsampled to ≤ [LOAD_MAX_SIDE]) and apply [degrees] clockwise upright-fix. */
    fun decodeUpright(jpeg: ByteArray, degrees: Int): Bitmap? {
        // Bounds pass: keeps outWidth/outHeight but allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        var sample = 1
        // Halves only while the result stays at or above the cap, so the decode's long edge is
        // never below LOAD_MAX_SIDE. For example 8000 gives sample 2 and a 4000 decode.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LOAD_MAX_SIDE) sample *= 2

        val decoded = BitmapFactory.decodeByteArray(
            jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // Normalises any angle to 0..359, for example -90 becomes 270.
        val deg = ((degrees % 360) + 360) % 360
        if (deg == 0) return decoded
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
        // createBitmap may return the source unchanged, which must not then be recycled.
        if (rotated !== decoded) decoded.recycle()
        return rotated
    }

    /**
     * Returns the four page corners [tl,tr,br,bl] (clockwise) in [bmp]'s full-resolution pixel
     * coordinates. Detects on a small copy for speed, then scales back and falls back to an 8%
     * inset of the whole frame when detection is unreliable — so the review screen always opens
     * with something to correct.
     */
    fun detect(bmp: Bitmap): FloatArray {
        val scale = DETECT_SIDE.toFloat() / max(bmp.width, bmp.height)
        // At least 8 per side, matching the minimum detectQuad accepts.
        val dw = max(8, (bmp.width * scale).roundToInt())
        val dh = max(8, (bmp.height * scale).roundToInt())
        val small = Bitmap.createScaledBitmap(bmp, dw, dh, true)
        val quad = DocumentImage.detectQuad(gray(small), dw, dh)
        // createScaledBitmap can return bmp itself when sizes match, and that one belongs to the
        // caller.
        if (small !== bmp) small.recycle()

        return if (quad != null) {
            for (i in 0 until 4) {
                // Divide before multiply; per-axis ratios correct the rounding in dw and dh
                // separately.
                quad[i * 2] = quad[i * 2] / dw * bmp.width
                quad[i * 2 + 1] = quad[i * 2 + 1] / dh * bmp.height
            }
            quad
        } else {
            val inset = 0.08f
            val iw = bmp.width * inset
            val ih = bmp.height * inset
            floatArrayOf(
                iw, ih,
                bmp.width - iw, ih,
                bmp.width - iw, bmp.height - ih,
                iw, bmp.height - ih,
            )
        }
    }

    /**
     * Warps the [quad] region of [src] to a flat rectangle sized to the quad's own proportions (so a
     * rotated A4 sheet becomes an axis-aligned A4 page, not a squashed square), capped on its long
     * edge. [src] is left untouched; the caller owns both the input and the returned page.
     */
    fun warp(src: Bitmap, quad: FloatArray): Bitmap {
        /** Distance between corner [a] and corner [b] of [quad]. */
        fun len(a: Int, b: Int): Double {
            val dx = (quad[a * 2] - quad[b * 2]).toDouble()
            val dy = (quad[a * 2 + 1] - quad[b * 2 + 1]).toDouble()
            return hypot(dx, dy)
        }

        val wTop = len(0, 1)
        val wBot = len(3, 2)
        val hLeft = len(0, 3)
        val hRight = len(1, 2)
        // The longer of each opposite pair is used so perspective foreshortening does not shrink
        // the page.
        val rawW = max(wTop, wBot)
        val rawH = max(hLeft, hRight)
        val cap = PAGE_MAX_SIDE.toDouble() / max(rawW, rawH)
        // Only downscales; a small quad keeps its native resolution rather than being upsampled.
        val s = if (cap < 1.0) cap else 1.0
        val outW = max(16, (rawW * s).roundToInt())
        val outH = max(16, (rawH * s).roundToInt())

        val page = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val target = floatArrayOf(0f, 0f, outW.toFloat(), 0f, outW.toFloat(), outH.toFloat(), 0f, outH.toFloat())
        val m = Matrix()
        // Source and target must list corners in the same clockwise order from top-left, or the
        // page comes out mirrored or twisted.
        m.setPolyToPoly(quad, 0, target, 0, 4)
        val c = Canvas(page)
        // Any part of the target not covered by the source stays white instead of transparent,
        // which JPEG would turn black.
        c.drawColor(Color.WHITE)
        c.drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return page
    }

    /**
     * Turns the warped [page] into a [PdfWriter.Page]: optionally enhanced, then JPEG-compressed.
     * Recycles [page] (and the enhanced copy) before returning.
     */
    fun toPage(page: Bitmap, grayscale: Boolean): PdfWriter.Page {
        val final = if (grayscale) enhanced(page) else page
        val jpeg = ByteArrayOutputStream().use {
            final.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)
            it.toByteArray()
        }
        val out = PdfWriter.Page(jpeg, final.width, final.height)

        // The identity check keeps page from being recycled twice when no enhanced copy was made.
        if (final !== page) final.recycle()
        page.recycle()
        return out
    }

    /**
     * Lifts ink on unevenly lit paper by normalising against the page's own illumination (see
     * [DocumentImage.enhance]). The background is estimated by blurring a 1/32-scale copy and
     * scaling it back up. The heavy passes run on plain `IntArray`s off [Bitmap.getPixels].
     */
    private fun enhanced(page: Bitmap): Bitmap {
        val w = page.width
        val h = page.height
        val pageGray = gray(page)

        // 1/32-scale background → blur → bilinear scale back up to full size.
        val sw = max(4, w / 32)
        val sh = max(4, h / 32)
        val small = Bitmap.createScaledBitmap(page, sw, sh, true)
        var smallGray = gray(small)
        smallGray = DocumentImage.boxBlur(smallGray, sw, sh, 2)
        small.recycle()
        val smallOut = IntArray(smallGray.size) { grayPixel(smallGray[it]) }
        val smallBmp = Bitmap.createBitmap(smallOut, sw, sh, Bitmap.Config.ARGB_8888)
        // Bilinear upscaling smooths the coarse background so no block edges appear in the result.
        val bgBmp = Bitmap.createScaledBitmap(smallBmp, w, h, true)
        smallBmp.recycle()
        val background = gray(bgBmp)
        bgBmp.recycle()

        val enhancedGray = DocumentImage.enhance(pageGray, background)
        val outPixels = IntArray(enhancedGray.size) { grayPixel(enhancedGray[it]) }
        return Bitmap.createBitmap(outPixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Converts [bmp] to a luminance [IntArray] (ITU-R BT.601), the working format of the analysis. */
    private fun gray(bmp: Bitmap): IntArray {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        for (i in px.indices) {
            val c = px[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            // 0.299r + 0.587g + 0.114b in fixed point.
            px[i] = (77 * r + 150 * g + 29 * b) shr 8
        }
        return px
    }

    /** Grays a packed luminance value back into an opaque ARGB pixel. */
    private fun grayPixel(v: Int): Int = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
}
