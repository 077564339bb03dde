// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder.input.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

/** An audio input: the stream prepares it with its parameters, then starts it with a PCM consumer. */
abstract class AudioSource {
    var sampleRate = 0
        private set
    var isStereo = false
        private set
    var echoCanceler = false
        private set
    var noiseSuppressor = false
        private set
    protected var getMicrophoneData: GetMicrophoneData? = null

    fun prepare(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        this.sampleRate = sampleRate
        this.isStereo = isStereo
        this.echoCanceler = echoCanceler
        this.noiseSuppressor = noiseSuppressor
        return create(sampleRate, isStereo, echoCanceler, noiseSuppressor)
    }

    abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
    abstract fun start(getMicrophoneData: GetMicrophoneData)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
}
