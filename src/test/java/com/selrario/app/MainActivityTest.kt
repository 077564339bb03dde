package com.selrario.app

import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selrario.app.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as SelraRioApp

    private fun awaitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startsOnTheSetupScreen() {
        rule.onNodeWithText("Setup").assertIsDisplayed()
        rule.onNodeWithText("No stream key saved").assertIsDisplayed()
    }

    @Test
    fun savedKeyIsStoredEncryptedAndATamperedOneReadsBackAsNull() {
        rule.onNodeWithText("Stream key").performTextInput("live_123_secret")
        rule.onNodeWithText("Save").performClick()
        awaitText("Stream key saved securely")
        rule.onNodeWithText("Stream key saved (encrypted)").assertIsDisplayed()
        assertEquals("live_123_secret", app.secureKeyStore.getStreamKey())

        val prefs = app.getSharedPreferences("selrario_secure_prefs", Context.MODE_PRIVATE)
        val packed = Base64.decode(prefs.getString("stream_key", null), Base64.NO_WRAP)
        assertFalse(String(packed, Charsets.ISO_8859_1).contains("live_123_secret"))
        packed[packed.size - 1] = (packed.last().toInt() xor 1).toByte()
        prefs.edit().putString("stream_key", Base64.encodeToString(packed, Base64.NO_WRAP)).commit()
        assertNull(app.secureKeyStore.getStreamKey())
    }

    @Test
    fun blankKeyIsNotSaved() {
        rule.onNodeWithText("Stream key").performTextInput("   ")
        rule.onNodeWithText("Save").performClick()
        awaitText("Enter a stream key first")
        assertFalse(app.secureKeyStore.hasStreamKey())
    }

    @Test
    fun navigatesFromSetupToStudioToSettingsAndBack() {
        rule.onNodeWithText("Continue to Studio").performClick()
        rule.onNodeWithText("Studio").assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Stream defaults").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Choose cover image").assertIsDisplayed()
    }
}
