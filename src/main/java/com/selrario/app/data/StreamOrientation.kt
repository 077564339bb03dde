/*
 * Output frame sizes, where portrait swaps landscape's width and height.
 */
package com.selrario.app.data

enum class StreamOrientation(val width: Int, val height: Int, val label: String) {
    LANDSCAPE(1280, 720, "Horizontal 1280×720"),
    PORTRAIT(720, 1280, "Vertical 720×1280")
}
