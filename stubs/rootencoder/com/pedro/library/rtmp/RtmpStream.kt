// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
// The sources are real (SelraRio's own); the encoders are device parts this host lacks: audio goes out as raw PCM,
// and video as empty packets, one per frame period (see RtmpClient).
package com.pedro.library.rtmp

import android.content.Context
import android.graphics.SurfaceTexture
import com.pedro.common.ConnectChecker
import com.pedro.encoder.CodecErrorCallback
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource

/** Publishes [videoSource] and [audioSource] to one RTMP(S) endpoint through [streamClient]. */
class RtmpStream(
    context: Context,
    connectChecker: ConnectChecker,
    private val videoSource: VideoSource,
    private val audioSource: AudioSource,
) : GetMicrophoneData {
    val streamClient = RtmpClient(connectChecker)
    private var surfaceTexture: SurfaceTexture? = null

    /** False when the video source refuses this size or rate. */
    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int, iFrameInterval: Int, rotation: Int): Boolean {
        if (!videoSource.prepare(width, height, fps, rotation)) return false
        streamClient.setVideoInfo(width, height, fps, bitrate, iFrameInterval)
        return true
    }

    /** False when the audio source refuses these parameters. */
    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        if (!audioSource.prepare(sampleRate, isStereo, echoCanceler, noiseSuppressor)) return false
        streamClient.setAudioInfo(sampleRate, isStereo, bitrate)
        return true
    }

    /** Codec errors come from the device's MediaCodec, which this stand-in has none of: nothing to report. */
    fun setEncoderErrorCallback(callback: CodecErrorCallback?) = Unit

    /** Starts both sources and connects; the outcome arrives through the ConnectChecker. */
    fun startStream(url: String) {
        val texture = SurfaceTexture(0)
        surfaceTexture = texture
        videoSource.start(texture)
        audioSource.start(this)
        streamClient.connect(url)
    }

    fun stopStream() {
        streamClient.disconnect()
        audioSource.stop()
        videoSource.stop()
        surfaceTexture?.release()
        surfaceTexture = null
    }

    /** Releases both sources once the stream is stopped; this stand-in has no encoders of its own to release. */
    fun release() {
        videoSource.release()
        audioSource.release()
    }

    override fun inputPCMData(frame: Frame) = streamClient.sendAudio(frame)
}
