package com.selrario.app.image

/**
 * Both rectangles match in aspect ratio, up to rounding.
 */
data class ScaleResult(
    /** Region of the source image to sample. */
    val src: IntRect,
    /** Where the sampled region lands in the destination frame. */
    val dst: IntRect
)
