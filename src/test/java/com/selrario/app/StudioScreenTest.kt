/*
 * UI tests of the Studio screen in MainActivity. A rule stores the stream key and the local ingest
 * server before the activity launches. @Before installs the tone microphone, grants RECORD_AUDIO,
 * registers CoverProvider and presses past the first screen. The tests then press buttons and wait
 * on semantics nodes, the controller's status or stored settings. They cover going live through
 * the foreground StreamService with the level meter and mute toggle, picking, restoring and
 * clearing a cover, refusing a file that is not an image, and swapping the frame of a running
 * stream.
 */
package com.selrario.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.selrario.app.Ingest.KEY
import com.selrario.app.Ingest.SERVER
import com.selrario.app.Ingest.awaitTrue
import com.selrario.app.host.HostRunner
import com.selrario.app.service.StreamService
import com.selrario.app.streaming.StreamController
import com.selrario.app.video.StaticImageSource
import com.selrario.app.viewmodel.SelraRioViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.ToneMicrophone

@RunWith(HostRunner::class)
class StudioScreenTest {
    // The key and the local ingest server are stored before the activity starts, as on a later visit after Setup.
    @get:Rule(order = 0)
    val saved = object : ExternalResource() {
        // Order 0 runs this before the compose rule at order 1 launches the activity, so the
        // activity starts with the key and server already stored.
        override fun before() = (RuntimeEnvironment.getApplication() as SelraRioApp).run {
            secureKeyStore.saveStreamKey(KEY)
            runBlocking { settingsRepository.setIngestServer(SERVER) }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as SelraRioApp

    /**
     * Passing the compose rule's waitForIdle as the idle step lets recomposition and pending UI
     * work settle between polls.
     */
    private fun await(condition: () -> Boolean) = awaitTrue(idle = rule::waitForIdle, condition = condition)

    /**
     * fetchSemanticsNodes gives an empty list instead of failing when nothing matches, so it can
     * be polled until the node appears.
     */
    private fun await(matcher: SemanticsMatcher) = await { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun openStudio() {
        ToneMicrophone.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val viewModel = ViewModelProvider(rule.activity)[SelraRioViewModel::class.java]
        // The view model's config fills from stored settings after the activity starts. Continuing
        // before it holds SERVER could make Start use a config without the local server.
        await { viewModel.config.value.ingestServer == SERVER }
        CoverProvider.register()
        rule.onNodeWithText("Continue to Studio").performClick()
    }

    @After
    fun stop() = runBlocking { app.streamController.stopStreaming() }

    /**
     * Matches the level meter once it reports a current value above zero; a node without
     * ProgressBarRangeInfo counts as 0 and never matches.
     */
    private val levelAboveZero = SemanticsMatcher("level above zero") {
        (it.config.getOrElseNullable(SemanticsProperties.ProgressBarRangeInfo) { null }?.current ?: 0f) > 0f
    }

    private fun goLive() {
        rule.onNodeWithText("Start").performScrollTo().performClick()
        // Substring match, since the status text holds more than the word LIVE.
        await(hasText("LIVE", substring = true))
    }

    private fun pickCover(name: String) {
        rule.onNodeWithText("Choose cover image").performScrollTo().performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric records the picker launch instead of running it; receiveResult hands back a
        // CoverProvider URI as a picker would.
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(CoverProvider.uri(name)))
    }

    @Test
    fun startGoesLiveInTheForegroundWithMeterAndMuteAndStopReturnsToIdle() {
        goLive()
        // Robolectric only records the service start, so the test builds StreamService from that
        // intent and runs onCreate and onStartCommand itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(StreamService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(StreamService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        await(levelAboveZero)
        // onNode expects exactly one toggleable node, the mute switch.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        await(hasText("Muted"))
        assertTrue(app.streamController.status.value.muted)

        rule.onNodeWithText("Stop").performScrollTo().performClick()
        await(hasText("Status: disconnected"))
        await { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)

        // The mute flag carries over to the next stream, and its microphone stays silent.
        goLive()
        rule.onNodeWithText("Muted").assertExists()
        // Twenty checks about 50 ms apart, roughly a second, in which no node may show a level
        // above zero while muted.
        repeat(20) {
            rule.waitForIdle()
            assertTrue(rule.onAllNodes(levelAboveZero).fetchSemanticsNodes().isEmpty())
            Thread.sleep(50)
        }
        // Unmuting must bring the level back, which shows the silence above came from the mute and
        // not a dead microphone.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        await(levelAboveZero)
    }

    @Test
    fun pickedCoverIsShownRestoredAndClearedWhileAFileThatIsNoImageIsRefused() {
        pickCover("cover.png")
        await(hasContentDescription("Preview: cover.png"))
        // The next start-up comes after the pick is stored (a DataStore reader that starts during a write may miss it).
        await { runBlocking { app.settingsRepository.bannerUri.first() } == CoverProvider.uri("cover.png").toString() }
        // A new view model on the same application reads the stored URI again, standing for the
        // next start-up.
        val restarted = SelraRioViewModel(app) // as at the next start-up: the stored URI is loaded again
        await { restarted.banner.value?.displayName == "cover.png" }

        rule.onNodeWithText("Settings").performScrollTo().performClick()
        rule.onNodeWithText("Cover: cover.png").assertExists()
        // Choosing Default must clear the stored URI as well as the label.
        rule.onNodeWithText("Default").performScrollTo().performClick()
        await(hasText("Cover: default banner"))
        await { runBlocking { app.settingsRepository.bannerUri.first() } == null }

        rule.onNodeWithContentDescription("Back").performScrollTo().performClick()
        pickCover("notes.txt")
        await(hasText("Unsupported file type: text/plain"))
    }

    @Test
    fun coverPickedWhileLiveIsPushedIntoTheStream() {
        goLive()
        // Reads the controller's private imageSource by reflection to compare its frames before
        // and after the pick.
        val source = StreamController::class.java.getDeclaredField("imageSource")
            .apply { isAccessible = true }.get(app.streamController) as StaticImageSource
        val first = source.currentFrame()
        pickCover("cover.png")
        // Identity comparison, since the new cover must arrive as a different bitmap object.
        await { source.currentFrame() !== first }
        assertTrue(first.isRecycled)
        // The new frame has the stream's 1280 by 720 size.
        assertEquals(1280 to 720, source.currentFrame().let { it.width to it.height })
    }
}
