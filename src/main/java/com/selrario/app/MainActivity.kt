/*
 * Hosts the app's single activity, which draws edge to edge and renders a Compose tree wrapped in
 * the app theme. The root composable creates one navigation controller and one view model and
 * routes among three screens, starting at setup. Each screen gets that same view model plus a
 * callback that either moves forward or pops back. Messages published by the view model are shown
 * as snackbars and cleared once shown.
 */
package com.selrario.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selrario.app.ui.screens.SettingsScreen
import com.selrario.app.ui.screens.SetupScreen
import com.selrario.app.ui.screens.StudioScreen
import com.selrario.app.ui.theme.SelraRioTheme
import com.selrario.app.viewmodel.SelraRioViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SelraRioTheme {
                SelraRioRoot()
            }
        }
    }
}

@Composable
fun SelraRioRoot() {
    val nav = rememberNavController()
    // Obtained once at the root, outside any destination, so setup, studio and settings all share
    // this single instance instead of each destination getting its own.
    val viewModel = viewModel<SelraRioViewModel>()
    val snackbar = remember { SnackbarHostState() }
    val message by viewModel.message.collectAsStateWithLifecycle()

    // Keyed on the message, so the effect restarts whenever a new one arrives; consumeMessage runs
    // only after showSnackbar returns, so the message is cleared after the snackbar has closed
    // rather than while it is visible.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, modifier = Modifier.fillMaxSize()) { padding ->
        NavHost(nav, Routes.SETUP, Modifier.padding(padding)) {
            composable(Routes.SETUP) {
                SetupScreen(viewModel, { nav.navigate(Routes.STUDIO) })
            }
            composable(Routes.STUDIO) {
                StudioScreen(viewModel, { nav.navigate(Routes.SETTINGS) })
            }
            composable(Routes.SETTINGS) {
                // Settings is only reached from studio here, so popping returns to studio.
                SettingsScreen(viewModel, { nav.popBackStack() })
            }
        }
    }
}
