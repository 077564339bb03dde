/*
 * Runs one RTMP publish session that sends a still image as video along with microphone audio.
 * startStreaming builds the sources and an RtmpStream under the mutex, prepares both encoders and
 * connects. From then on, the library's connection and codec callbacks drive the state, either
 * through handleTransportFailure, which schedules retries by ReconnectPolicy, or through
 * failPermanently, which tears down under the same mutex. userWantsLive lets those callbacks tell
 * a user stop apart from a dropped link. Encoders are released only by stopStreaming or a
 * permanent failure.
 */
package com.selrario.app.streaming

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import com.selrario.app.audio.MeteredMicrophoneSource
import com.selrario.app.data.StreamConfig
import com.selrario.app.video.StaticImageSource
import com.pedro.common.ConnectChecker
import com.pedro.encoder.CodecErrorCallback
import com.pedro.encoder.utils.CodecUtil
import com.pedro.library.rtmp.RtmpStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns one RTMP publish session: encoders, connection and reconnection.
 *
 * The rest of the app only sees the [Status] / [audioLevel] StateFlows and a few
 * imperative calls (start, stop, mute, update the static banner). Start, stop and
 * the teardown after a permanent failure are serialized through one [Mutex].
 */
class StreamController(
    context: Context,
    private val scope: CoroutineScope,
) {

    /**
     * The usual order is PREPARING while encoders are built, then CONNECTING until the library
     * reports success, then LIVE. RECONNECTING covers each backoff, and ERROR follows
     * failPermanently.
     */
    enum class State { DISCONNECTED, PREPARING, CONNECTING, LIVE, RECONNECTING, STOPPING, ERROR }

    data class Status(
        val state: State = State.DISCONNECTED,
        val error: String? = null,
        val liveSinceMs: Long = 0L,
        val bitrateKbps: Int = 0,
        val sentVideoFrames: Long = 0,
        val droppedVideoFrames: Long = 0,
        val sentAudioFrames: Long = 0,
        val droppedAudioFrames: Long = 0,
        val congested: Boolean = false,
        val reconnectAttempt: Int = 0,
        val muted: Boolean = false,
    ) {
        val isLive: Boolean get() = state == State.LIVE
        val isBusy: Boolean get() = state == State.PREPARING || state == State.CONNECTING || state == State.STOPPING
        /**
         * This is true for every state except DISCONNECTED and ERROR, which are the only two
         * states startStreaming accepts.
         */
        val isActive: Boolean get() = isLive || state == State.RECONNECTING || isBusy
    }

    private val appContext = context.applicationContext

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel.asStateFlow()

    private val mutex = Mutex()
    private var stream: RtmpStream? = null
    private var imageSource: StaticImageSource? = null
    private var micSource: MeteredMicrophoneSource? = null
    private var config: StreamConfig? = null
    var activeConfig: StreamConfig? = null
        private set

    /**
     * Set by startStreaming and cleared by stopStreaming and failPermanently. Callbacks and
     * pending reconnect jobs check it, so events that arrive after a stop do not restart the retry
     * cycle.
     */
    private var userWantsLive = false
    /**
     * Replaced with the configured limit on every start, so 8 applies only before the first
     * session.
     */
    private var reconnectPolicy = ReconnectPolicy(8)
    /**
     * Counts consecutive failures since the last successful connection; onConnectionSuccess resets
     * it.
     */
    private var reconnectAttempts = 0
    private var reconnectJob: Job? = null
    private var statsJob: Job? = null

    suspend fun startStreaming(frame: Bitmap, cfg: StreamConfig, streamKey: String) = mutex.withLock {
        // A call made while any session is active returns without changing anything.
        if (_status.value.state != State.DISCONNECTED && _status.value.state != State.ERROR) return@withLock

        userWantsLive = true
        reconnectAttempts = 0
        reconnectPolicy = ReconnectPolicy(cfg.maxReconnectAttempts)
        config = cfg
        // Resets every field to its default except muted, so stats and any error from an earlier
        // session are cleared.
        _status.update { Status(state = State.PREPARING, muted = it.muted) }

        val source = StaticImageSource(frame)
        val mic = MeteredMicrophoneSource(onLevel = { _audioLevel.value = it })
        val rtmp = RtmpStream(appContext, connectChecker, source, mic)

        rtmp.streamClient.apply {
            setLogs(false)
            setSocketTimeout(cfg.socketTimeoutMs)
            setReTries(Int.MAX_VALUE) // all backoff policy lives here, not in the library
            setCheckServerAlive(false)
            shouldSendPings(true)
        }
        rtmp.setEncoderErrorCallback(encoderErrorCallback)

        try {
            val videoReady = rtmp.prepareVideo(
                cfg.width, cfg.height, cfg.videoBitrateBps, cfg.fps, 2, 0,
            )
            val audioReady = rtmp.prepareAudio(
                cfg.sampleRate, cfg.stereo, cfg.audioQuality.bitrateBps, /* echoCanceler */ true, /* noiseSuppressor */ true,
            )
            // At this point stream, imageSource and micSource are still null, so teardown has
            // nothing of this attempt to free and the image source is released here by hand.
            if (!videoReady || !audioReady) {
                source.release()
                failPermanently("The device encoder rejected the requested configuration")
                return@withLock
            }
        } catch (e: Exception) {
            source.release()
            failPermanently("Could not initialize encoders: ${e.message ?: e.javaClass.simpleName}")
            return@withLock
        }

        // These fields are set only after both encoders are ready, so updateBanner and setMuted
        // stay inert while preparing.
        imageSource = source
        micSource = mic
        // The carried mute flag holds for the new microphone too.
        if (_status.value.muted) mic.mute()
        stream = rtmp
        activeConfig = cfg

        try {
            _status.update { it.copy(state = State.CONNECTING) }
            // Connecting continues after this call returns; the outcome arrives through
            // connectChecker.
            rtmp.startStream(TwitchIngest.buildEndpoint(cfg.ingestServer, streamKey))
        } catch (e: Exception) {
            // The fields set above are torn down by failPermanently once this lock is released.
            failPermanently("Could not start the stream: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Swaps the static banner of a running stream; without one the new frame is recycled. */
    fun updateBanner(newFrame: Bitmap) {
        val source = imageSource
        // The bitmap is always consumed, either handed to the source or recycled, so the caller
        // must not reuse it.
        if (source != null) source.updateFrame(newFrame) else newFrame.recycle()
    }

    fun acceptsBannerUpdates(): Boolean = imageSource != null

    fun setMuted(muted: Boolean) {
        // Without a live microphone the call is ignored and the muted flag in the status does not
        // change.
        val mic = micSource ?: return
        if (muted) mic.mute() else mic.unMute()
        _status.update { it.copy(muted = muted) }
    }

    /** Stops the stream and tears the session down. */
    suspend fun stopStreaming() = mutex.withLock {
        userWantsLive = false
        // Jobs are cancelled first so a pending reTry cannot reconnect the stream being torn down.
        reconnectJob?.cancel()
        statsJob?.cancel()
        if (stream == null) {
            // Only the state changes here; any error message from a failed session stays in the
            // status.
            transition(State.DISCONNECTED)
            return@withLock
        }
        // userWantsLive is already false, so an onDisconnect raised by stopStream takes the plain
        // DISCONNECTED branch.
        _status.update { it.copy(state = State.STOPPING) }
        runCatching { stream?.stopStream() }
        teardown()
        _audioLevel.value = 0f
        // Starts from a fresh Status and carries over only the mute flag.
        _status.value = Status(muted = _status.value.muted)
    }

    /** Stops streaming and releases everything. */
    suspend fun release() = stopStreaming()

    // ---- ConnectChecker -------------------------------------------------------------

    private val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            transition(State.CONNECTING)
        }

        override fun onConnectionSuccess() {
            // Resetting here gives a later drop the full retry budget again.
            reconnectAttempts = 0
            _status.update {
                it.copy(
                    state = State.LIVE,
                    error = null,
                    liveSinceMs = System.currentTimeMillis(),
                    reconnectAttempt = 0,
                )
            }
            // Polling restarts on every successful connection; startStats cancels any earlier
            // loop.
            startStats()
        }

        override fun onConnectionFailed(reason: String) {
            handleTransportFailure("Connection failed: $reason")
        }

        override fun onNewBitrate(bitrate: Long) {
            // Integer division of the reported value, for example 2_500_499 becomes 2500.
            _status.update { it.copy(bitrateKbps = (bitrate / 1000).toInt()) }
        }

        override fun onDisconnect() {
            // Only react if we still believed we were live.
            if (userWantsLive && _status.value.state != State.STOPPING) {
                handleTransportFailure("Disconnected from ingest server")
            } else {
                transition(State.DISCONNECTED)
            }
        }

        override fun onAuthError() {
            // A wrong stream key will not fix itself by retrying.
            failPermanently("Twitch rejected the stream key. Check the key in Settings and try again.")
        }

        override fun onAuthSuccess() = Unit
    }

    private val encoderErrorCallback = object : CodecErrorCallback {
        override fun onCodecError(
            type: CodecUtil.CodecTypeError,
            e: MediaCodec.CodecException,
        ) {
            // Codec errors go through the same retry path as network failures.
            handleTransportFailure("Encoder error (${type.name.lowercase()})")
        }

        override fun onEncodeError(
            type: CodecUtil.CodecTypeError,
            e: IllegalStateException,
        ) = true
    }

    // ---- failure handling -----------------------------------------------------------

    private fun handleTransportFailure(reason: String) {
        if (!userWantsLive) return
        // The policy is asked about the attempt that would come next; after two failures, for
        // example, it is asked about attempt 3.
        if (reconnectPolicy.shouldRetry(reconnectAttempts + 1)) {
            reconnectAttempts++
            _status.update {
                it.copy(state = State.RECONNECTING, error = reason, reconnectAttempt = reconnectAttempts)
            }
            // Captured so the delay matches this attempt even if reconnectAttempts changes before
            // the job runs.
            val attempt = reconnectAttempts
            // Only one retry is pending at a time; a newer failure replaces the older one.
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(reconnectPolicy.delayFor(attempt))
                if (!userWantsLive) return@launch
                // If reTry throws, the failure re-enters this method and counts another attempt,
                // until the policy refuses.
                runCatching { stream?.streamClient?.reTry(0, "Reconnecting", null) }
                    .onFailure { handleTransportFailure("Reconnect failed") }
            }
        } else {
            failPermanently("$reason — giving up after $reconnectAttempts attempt(s). Check the network and the stream key.")
        }
    }

    private fun failPermanently(message: String) {
        // The flag and job cancels take effect at once, so no new retry starts before the
        // asynchronous teardown runs.
        userWantsLive = false
        reconnectJob?.cancel()
        statsJob?.cancel()
        // Launched rather than run inline because this method is also called from startStreaming
        // while the mutex is held. Mutex is not reentrant, so locking inline there would deadlock;
        // this way the teardown waits for that lock to be released.
        scope.launch {
            mutex.withLock {
                runCatching { stream?.stopStream() }
                teardown()
                _audioLevel.value = 0f
                _status.value = Status(state = State.ERROR, error = message, muted = _status.value.muted)
            }
        }
    }

    private fun teardown() {
        // Releases the stream with its encoders and sources, then drops the references; callers
        // stop the stream before this.
        stream?.release()
        imageSource = null
        micSource = null
        stream = null
        activeConfig = null
    }

    /**
     * Only the state changes; every other field keeps its value.
     */
    private fun transition(state: State) = _status.update { it.copy(state = state) }

    private fun startStats() {
        statsJob?.cancel()
        // Polls the client's counters once a second until the job is cancelled or the stream is
        // gone.
        statsJob = scope.launch {
            while (true) {
                delay(1_000)
                // After teardown the stream is null, so the loop ends on its own.
                val client = runCatching { stream?.streamClient }.getOrNull() ?: break
                _status.update {
                    it.copy(
                        sentVideoFrames = client.sentVideoFrames,
                        droppedVideoFrames = client.droppedVideoFrames,
                        sentAudioFrames = client.sentAudioFrames,
                        droppedAudioFrames = client.droppedAudioFrames,
                        congested = client.hasCongestion(),
                    )
                }
            }
        }
    }
}
