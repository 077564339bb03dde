package com.selrario.app.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.selrario.app.data.FitMode

/**
 * Composes the final output frame from a decoded source bitmap, an output
 * resolution, and a fit mode.
 */
object FrameComposer {

    /**
     * The literal exceeds the Int range, so toInt keeps the bit pattern: black at alpha 0x99,
     * about 60%.
     */
    private const val BACKDROP_DIM = 0x99000000.toInt()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Render [source] into a frame of [outWidth] x [outHeight] using [mode]. */
    fun compose(
        source: Bitmap,
        outWidth: Int,
        outHeight: Int,
        mode: FitMode,
    ): Bitmap {
        val rects = FrameGeometry.compute(source.width, source.height, outWidth, outHeight, mode)
        val bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Black shows wherever dst does not cover the frame.
        canvas.drawColor(Color.BLACK)

        if (mode == FitMode.FIT) drawBlurredBackdrop(canvas, source, outWidth, outHeight)

        val src = Rect(rects.src.left, rects.src.top, rects.src.right, rects.src.bottom)
        val dst = Rect(rects.dst.left, rects.dst.top, rects.dst.right, rects.dst.bottom)
        canvas.drawBitmap(source, src, dst, paint)
        return bitmap
    }

    /**
     * Draws a cheap blurred backdrop by scaling the source to a tiny bitmap
     * and upscaling with filtering, then dimming it.
     */
    private fun drawBlurredBackdrop(canvas: Canvas, source: Bitmap, outW: Int, outH: Int) {
        // The short edge becomes 24px; e.g. 1920x1080 gives 42x24, and filtered upscaling of that
        // blurs it.
        val aspect = source.width.toFloat() / source.height
        val tw: Int
        val th: Int
        if (aspect >= 1f) {
            tw = (24f * aspect).toInt().coerceAtLeast(8)
            th = 24
        } else {
            tw = 24
            th = (24f / aspect).toInt().coerceAtLeast(8)
        }
        val tiny = Bitmap.createScaledBitmap(source, tw, th, true)
        // FILL crops the tiny image to cover the whole frame, so the backdrop leaves no bars.
        val rects = FrameGeometry.compute(tw, th, outW, outH, FitMode.FILL)
        val src = Rect(rects.src.left, rects.src.top, rects.src.right, rects.src.bottom)
        val dst = Rect(0, 0, outW, outH)
        canvas.drawBitmap(tiny, src, dst, paint)
        // createScaledBitmap hands back source itself when the size already matches, and that one
        // is drawn next.
        if (tiny !== source) tiny.recycle()
        // Dimming happens before the sharp image is drawn, so only the backdrop darkens.
        canvas.drawColor(BACKDROP_DIM)
    }
}
