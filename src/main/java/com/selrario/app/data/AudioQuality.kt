/*
 * Fixed AAC bitrate choices, each paired with the label shown for it.
 */
package com.selrario.app.data

/** AAC audio bitrate profiles. */
enum class AudioQuality(val bitrateBps: Int, val label: String) {
    STANDARD(96_000, "Standard · 96 kbps"),
    HIGH(128_000, "High · 128 kbps"),
    STUDIO(160_000, "Studio · 160 kbps")
}
