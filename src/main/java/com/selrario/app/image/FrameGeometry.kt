package com.selrario.app.image

import com.selrario.app.data.FitMode
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Pure, Android-free scaling/positioning math for the stage frame.
 * Source rectangles are in source-image pixels, destination rectangles in frame pixels.
 */
object FrameGeometry {
    /**
     * @param srcW source image width (> 0)
     * @param srcH source image height (> 0)
     * @param dstW destination frame width (> 0)
     * @param dstH destination frame height (> 0)
     * @param mode FIT (scale to fit inside, center) or FILL (center-crop)
     */
    fun compute(srcW: Int, srcH: Int, dstW: Int, dstH: Int, mode: FitMode): ScaleResult {
        require(srcW > 0 && srcH > 0) { "Source must have positive size" }
        require(dstW > 0 && dstH > 0) { "Destination must have positive size" }

        return when (mode) {
            FitMode.FIT -> {
                // Scale the whole source to fit inside the frame, centered.
                val scale = min(dstW.toFloat() / srcW, dstH.toFloat() / srcH)
                // Clamped so float rounding never yields an empty side or overshoots the frame.
                // Example: 400x200 into 300x300 gives scale 0.75, size 300x150, placed at
                // (0,75)-(300,225).
                val targetW = (srcW * scale).roundToInt().coerceIn(1, dstW)
                val targetH = (srcH * scale).roundToInt().coerceIn(1, dstH)
                ScaleResult(
                    src = IntRect(0, 0, srcW, srcH),
                    dst = IntRect(
                        (dstW - targetW) / 2,
                        (dstH - targetH) / 2,
                        (dstW - targetW) / 2 + targetW,
                        (dstH - targetH) / 2 + targetH
                    )
                )
            }
            FitMode.FILL -> {
                // Center-crop the source to the frame aspect, fill the whole frame.
                val frameAspect = dstW.toFloat() / dstH
                val cropW: Int
                val cropH: Int
                // A source wider than the frame keeps its full height and trims its width.
                // Example: 400x200 into 300x300 has aspect 2 > 1, so the crop is 200x200 at left
                // 100.
                if (srcW.toFloat() / srcH > frameAspect) {
                    cropH = srcH
                    cropW = (srcH * frameAspect).roundToInt().coerceIn(1, srcW)
                } else {
                    cropW = srcW
                    cropH = (srcW / frameAspect).roundToInt().coerceIn(1, srcH)
                }
                // Integer halving leaves any odd leftover pixel on the right or bottom.
                val left = (srcW - cropW) / 2
                val top = (srcH - cropH) / 2
                ScaleResult(
                    src = IntRect(left, top, left + cropW, top + cropH),
                    dst = IntRect(0, 0, dstW, dstH)
                )
            }
        }
    }
}
