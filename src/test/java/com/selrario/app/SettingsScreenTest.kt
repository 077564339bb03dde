package com.selrario.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.selrario.app.Ingest.KEY
import com.selrario.app.Ingest.SERVER
import com.selrario.app.Ingest.awaitTrue
import com.selrario.app.data.AudioQuality
import com.selrario.app.data.FitMode
import com.selrario.app.data.StreamConfig
import com.selrario.app.data.StreamOrientation
import com.selrario.app.host.HostRunner
import com.selrario.app.viewmodel.SelraRioViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.ToneMicrophone

@RunWith(HostRunner::class)
class SettingsScreenTest {
    // The key is saved before the activity starts, as on a later visit after Setup.
    @get:Rule(order = 0)
    val savedKey = object : ExternalResource() {
        override fun before() = (RuntimeEnvironment.getApplication() as SelraRioApp).secureKeyStore.saveStreamKey(KEY)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as SelraRioApp

    private fun saved() = runBlocking { app.settingsRepository.config.first() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun await(condition: () -> Boolean) = awaitTrue(idle = rule::waitForIdle, condition = condition)

    @Before
    fun openSettings() {
        ToneMicrophone.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Continue to Studio")
        click("Settings")
    }

    @After
    fun stop() = runBlocking { app.streamController.stopStreaming() }

    @Test
    fun chosenSettingsAreSavedAndTheNextStreamUsesThemWhileTheyAreLocked() {
        listOf("Vertical", "Fill (crop)", "Studio", "60 fps").forEach(::click)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        rule.onNodeWithText("Ingest server").performTextReplacement(SERVER)
        val expected = StreamConfig(
            orientation = StreamOrientation.PORTRAIT, fitMode = FitMode.FILL, videoBitrateBps = 2_000_000, fps = 60,
            audioQuality = AudioQuality.STUDIO, stereo = true, ingestServer = SERVER, maxReconnectAttempts = 3,
        )
        val viewModel = ViewModelProvider(rule.activity)[SelraRioViewModel::class.java]
        await { viewModel.config.value == expected } // read back from the DataStore

        rule.onNodeWithContentDescription("Back").performScrollTo().performClick()
        click("Start")
        await { app.streamController.status.value.isLive }
        assertEquals(expected, app.streamController.activeConfig)
        awaitTrue { "<channels>2</channels>" in Ingest.stat() }
        val stat = Ingest.stat()
        assertTrue(stat, "<width>720</width><height>1280</height><frame_rate>60</frame_rate>" in stat)

        click("Settings")
        rule.onNodeWithText("Streaming settings are locked while a stream is active.").assertIsDisplayed()
        rule.onNodeWithText("Clear").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun unsupportedIngestServerIsMarkedAndNotSavedAndClearRemovesTheKey() {
        rule.onNodeWithText("Ingest server").performTextReplacement(SERVER)
        await { saved().ingestServer == SERVER }
        rule.onNodeWithText("Ingest server").performTextReplacement("http://example.com/app")
        rule.onNode(hasText("Ingest server") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).assertExists()
        // DataStore writes run in order, so once this one is done any write the field made is done too.
        runBlocking { app.settingsRepository.setStereo(false) }
        assertEquals(SERVER, saved().ingestServer)

        click("Clear")
        await { rule.onAllNodes(hasText("No stream key saved")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(app.secureKeyStore.hasStreamKey())
    }
}
