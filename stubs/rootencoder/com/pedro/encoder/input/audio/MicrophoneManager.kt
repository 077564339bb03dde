// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder.input.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import com.pedro.encoder.Frame

/**
 * Reads PCM from an [AudioRecord] on its own thread and hands it to [getMicrophoneData] in blocks
 * of 20 ms. While muted it delivers silence of the same length, so the stream keeps its timing.
 */
class MicrophoneManager(private val getMicrophoneData: GetMicrophoneData) {
    private var audioRecord: AudioRecord? = null
    private val effects = mutableListOf<AudioEffect>()
    private var blockSize = 0
    private var thread: Thread? = null

    @Volatile
    var isRunning = false
        private set

    @Volatile
    var isMuted = false
        private set

    /** Replaces any microphone made before; false when the device refuses these parameters. */
    fun createMicrophone(
        audioSource: Int,
        sampleRate: Int,
        isStereo: Boolean,
        echoCanceler: Boolean,
        noiseSuppressor: Boolean,
    ): Boolean {
        stop()
        val channels = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minSize = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize <= 0) return false
        blockSize = sampleRate / 50 * (if (isStereo) 2 else 1) * 2
        val record = try {
            AudioRecord(audioSource, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, blockSize * 4))
        } catch (e: Exception) {
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        if (echoCanceler && AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler.create(record.audioSessionId)?.let { it.enabled = true; effects += it }
        }
        if (noiseSuppressor && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor.create(record.audioSessionId)?.let { it.enabled = true; effects += it }
        }
        audioRecord = record
        return true
    }

    fun start() {
        val record = audioRecord ?: return
        if (isRunning) return
        record.startRecording()
        isRunning = true
        thread = Thread({
            while (isRunning) {
                val block = ByteArray(blockSize)
                val read = record.read(block, 0, block.size)
                if (read < 0) break
                if (read == 0) continue
                if (isMuted) block.fill(0)
                getMicrophoneData.inputPCMData(Frame(block, 0, read))
            }
        }, "microphone").apply { start() }
    }

    /** Stops reading and releases the microphone; createMicrophone makes a new one. */
    fun stop() {
        isRunning = false
        thread?.join()
        thread = null
        effects.forEach { it.release() }
        effects.clear()
        audioRecord?.let { runCatching { it.stop() }; it.release() }
        audioRecord = null
    }

    fun mute() { isMuted = true }

    fun unMute() { isMuted = false }
}
