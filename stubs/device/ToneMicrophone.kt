// Stand-in for the device microphone: Robolectric's AudioRecord hands back silence at once, unpaced. This feeds
// it a sine tone at a chosen level instead, 16-bit PCM paced in real time as a microphone delivers it.
package stubs.device

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

object ToneMicrophone {
    /** Every AudioRecord made after this reads the tone; Robolectric resets it after each test. */
    fun install(level: Float = 0.5f, frequencyHz: Double = 440.0) {
        ShadowAudioRecord.setSourceProvider { record -> Tone(record, level, frequencyHz) }
    }

    private class Tone(record: AudioRecord, level: Float, private val frequencyHz: Double) : ShadowAudioRecord.AudioRecordSource {
        private val sampleRate = record.sampleRate
        private val channels = record.channelCount
        private val amplitude = level * Short.MAX_VALUE
        private var frames = 0L
        private var startNs = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (frames == 0L) startNs = System.nanoTime()
            val count = sizeInBytes / (2 * channels)
            var i = offsetInBytes
            repeat(count) {
                val sample = (amplitude * sin(2 * PI * frequencyHz * frames++ / sampleRate)).toInt()
                repeat(channels) {
                    audioData[i++] = sample.toByte()
                    audioData[i++] = (sample shr 8).toByte()
                }
            }
            // Returns only when a real microphone would have these samples.
            val dueNs = startNs + frames * 1_000_000_000L / sampleRate
            val waitMs = (dueNs - System.nanoTime()) / 1_000_000
            if (waitMs > 0) Thread.sleep(waitMs)
            return count * 2 * channels
        }
    }
}
