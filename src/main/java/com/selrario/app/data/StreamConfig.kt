/*
 * Immutable streaming settings with defaults, where output width and height follow the chosen
 * orientation rather than being stored.
 */
package com.selrario.app.data

data class StreamConfig(
    val orientation: StreamOrientation = StreamOrientation.LANDSCAPE,
    val fitMode: FitMode = FitMode.FIT,
    val videoBitrateBps: Int = 1_000_000,
    val fps: Int = 30,
    val audioQuality: AudioQuality = AudioQuality.HIGH,
    val sampleRate: Int = 48_000,
    val stereo: Boolean = false,
    val ingestServer: String = "rtmps://ingest.global-contribute.live-video.net/app",
    val maxReconnectAttempts: Int = 8,
    val socketTimeoutMs: Long = 5_000L
) {
    /**
     * Derived, so copy with a new orientation updates both dimensions.
     */
    val width: Int get() = orientation.width
    val height: Int get() = orientation.height
}
