package com.selrario.app.image

/** Integer rectangle in pixels; right and bottom are exclusive, as in android.graphics.Rect. */
data class IntRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
