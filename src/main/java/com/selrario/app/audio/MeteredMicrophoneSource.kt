/*
 * Captures microphone PCM through a MicrophoneManager that calls back into this class, meters each
 * frame, then forwards it unchanged to the consumer given to start. The consumer reference is set
 * before the running check, so a repeated start only swaps the consumer, and stop clears it so
 * later frames are metered but dropped. Levels reach onLevel at most once per EMIT_INTERVAL_MS.
 * Mute state is held entirely by the wrapped manager.
 */
package com.selrario.app.audio

import android.media.MediaRecorder
import android.os.SystemClock
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.encoder.input.sources.audio.AudioSource
import kotlin.math.abs

/**
 * A microphone [AudioSource] that wraps a RootEncoder [MicrophoneManager] and emits a
 * throttled peak level (0..1) for the UI meter, without adding an extra mic capture
 * (no second AudioRecord). The PCM frames pass through unchanged to the
 * downstream consumer.
 */
class MeteredMicrophoneSource(
    private val audioSource: Int = MediaRecorder.AudioSource.DEFAULT,
    private val onLevel: (Float) -> Unit
) : AudioSource(), GetMicrophoneData {

    private val microphone = MicrophoneManager(this)
    /**
     * Zero, so the first frame's elapsed time normally clears the interval check.
     */
    private var lastEmitMs = 0L

    override fun create(
        sampleRate: Int,
        isStereo: Boolean,
        echoCanceler: Boolean,
        noiseSuppressor: Boolean
    ): Boolean {
        val created = microphone.createMicrophone(
            audioSource,
            sampleRate,
            isStereo,
            echoCanceler,
            noiseSuppressor
        )
        // A failed creation is reported as an exception rather than as false.
        return if (created) true else throw IllegalArgumentException(
            "Some parameters specified are not valid"
        )
    }

    override fun start(getMicrophoneData: GetMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData
        if (isRunning()) return
        val created = microphone.createMicrophone(
            audioSource,
            sampleRate,
            isStereo,
            echoCanceler,
            noiseSuppressor
        )
        if (!created) throw IllegalArgumentException(
            "Failed to create microphone audio source"
        )
        microphone.start()
    }

    override fun stop() {
        getMicrophoneData = null
        microphone.stop()
    }

    override fun isRunning(): Boolean = microphone.isRunning

    override fun release() {}

    override fun inputPCMData(frame: Frame) {
        emitLevel(frame)
        getMicrophoneData?.inputPCMData(frame)
    }

    private fun emitLevel(frame: Frame) {
        val now = SystemClock.elapsedRealtime()
        // Throttles updates: a frame 60 ms after the last emit is skipped, and one 100 ms after is
        // emitted.
        if (now - lastEmitMs < EMIT_INTERVAL_MS) return
        lastEmitMs = now
        onLevel(peakLevel(frame))
    }

    fun mute() = microphone.mute()
    fun unMute() = microphone.unMute()
    fun isMuted(): Boolean = microphone.isMuted

    companion object {
        private const val EMIT_INTERVAL_MS = 100L

        /** Peak absolute amplitude of a 16-bit little-endian PCM frame, 0..1. */
        fun peakLevel(frame: Frame): Float {
            var peak = 0
            var i = frame.offset
            val end = frame.offset + frame.size
            // A trailing odd byte is ignored, and an empty frame gives peak 0.
            while (i + 1 < end) {
                // The low byte is masked to stop sign extension, and toShort restores the sign, so
                // bytes 0x00, 0x80 decode to -32768.
                val sample = ((frame.buffer[i + 1].toInt() shl 8) or
                        (frame.buffer[i].toInt() and 0xFF)).toShort().toInt()
                val amp = abs(sample)
                if (amp > peak) peak = amp
                i += 2
            }
            // -32768 maps to exactly 1.0, and 32767 maps to just under 1.
            return (peak.toFloat() / 32768f).coerceIn(0f, 1f)
        }
    }
}
