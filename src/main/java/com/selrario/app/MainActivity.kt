package com.selrario.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.selrario.app.ui.theme.SelraRioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the window is edge-to-edge when the Compose content is
        // attached.
        enableEdgeToEdge()
        setContent {
            SelraRioTheme {
                SelraRioRoot()
            }
        }
    }
}
