/*
 * Exercises the application's stream controller against the local ingest server from Ingest. Each
 * test renders the default banner at the configured size and starts streaming with it. It then
 * polls the controller's status flow with awaitTrue, and @After stops streaming so the next test
 * begins idle. The cases are a key the server accepts, a key it refuses, and an ingest address
 * other than SERVER with a low reconnect limit.
 */
package com.selrario.app

import com.selrario.app.Ingest.KEY
import com.selrario.app.Ingest.SERVER
import com.selrario.app.Ingest.awaitTrue
import com.selrario.app.data.StreamConfig
import com.selrario.app.host.HostRunner
import com.selrario.app.image.DefaultBanner
import com.selrario.app.streaming.StreamController.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubs.device.ToneMicrophone
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(HostRunner::class)
class StreamControllerTest {
    private val controller = (RuntimeEnvironment.getApplication() as SelraRioApp).streamController

    @Before
    fun microphone() = ToneMicrophone.install()

    @After
    fun stop() = runBlocking { controller.stopStreaming() }

    /** Returns the frame handed to the stream. */
    private fun start(key: String, cfg: StreamConfig = StreamConfig(ingestServer = SERVER)) =
        DefaultBanner.render(cfg.width, cfg.height).also { runBlocking { controller.startStreaming(it, cfg, key) } }

    @Test
    fun acceptedKeyGoesLiveWithTheConfiguredFrameAndPcmAudioAndStopReleasesTheFrame() {
        // Kept so the test can check that stopping recycles the bitmap the controller was handed.
        val frame = start(KEY)
        awaitTrue { controller.status.value.state == State.LIVE }
        // LIVE can come before any audio reaches the server, so the test waits until the stat
        // lists the linear PCM codec before reading it.
        awaitTrue { "<codec>LinearLE</codec>" in Ingest.stat() }
        val stat = Ingest.stat()
        assertTrue(stat, "<name>$KEY</name>" in stat && "<width>1280</width><height>720</height>" in stat)
        stop()
        assertTrue(frame.isRecycled)
    }

    @Test
    fun refusedKeyEndsInErrorWithoutRetry() {
        val states = ConcurrentLinkedQueue<State>()
        // An Unconfined collector records every state as it is emitted, including short-lived ones
        // that polling status.value could miss, so a brief RECONNECTING would still be caught.
        val recording = CoroutineScope(Dispatchers.Unconfined).launch { controller.status.collect { states += it.state } }
        start("wrong_key")
        awaitTrue { controller.status.value.state == State.ERROR }
        recording.cancel()
        assertEquals("Twitch rejected the stream key. Check the key in Settings and try again.", controller.status.value.error)
        assertFalse(states.toString(), State.RECONNECTING in states)
    }

    @Test
    fun stoppedServerIsRetriedUpToTheLimitThenError() {
        // With maxReconnectAttempts at 2 the controller is expected to retry twice and then report
        // ERROR with that count in its message.
        start(KEY, StreamConfig(ingestServer = "rtmp://127.0.0.1:1936/app", maxReconnectAttempts = 2))
        awaitTrue { controller.status.value.reconnectAttempt == 1 }
        awaitTrue(15_000) { controller.status.value.state == State.ERROR }
        assertTrue(controller.status.value.error!!.endsWith("giving up after 2 attempt(s). Check the network and the stream key."))
    }
}
