package com.selrario.app.host

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.selrario.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.ToneMicrophone
import kotlin.system.exitProcess

/**
 * Starts the app on its host, Robolectric: with the device stand-ins in place and RECORD_AUDIO granted, it
 * starts SelraRioApp and MainActivity, prints what the first screen shows (its semantics tree) and exits.
 */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(Start::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(HostRunner::class)
    class Start {
        @get:Rule
        val compose = createEmptyComposeRule()

        @Test
        fun start() {
            ToneMicrophone.install()
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitForIdle()
                println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
            }
        }
    }
}
