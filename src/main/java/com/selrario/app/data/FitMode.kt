package com.selrario.app.data

/** How the source preview is mapped into the fixed output frame before encoding. */
enum class FitMode(val label: String) {
    /**
     * FIT shows the whole preview with black bars; FILL crops it to cover the frame.
     */
    FIT("Fit (black bars)"),
    FILL("Fill (crop)")
}
