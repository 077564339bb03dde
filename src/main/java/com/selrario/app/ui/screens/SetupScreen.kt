package com.selrario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selrario.app.viewmodel.SelraRioViewModel

@Composable
fun SetupScreen(
    viewModel: SelraRioViewModel,
    onContinue: () -> Unit,
) {
    val hasKey by viewModel.hasSavedKey.collectAsStateWithLifecycle()
    // The typed key stays on screen, masked; a saved key is never read back into the field.
    var keyInput by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Setup", style = MaterialTheme.typography.headlineSmall)

        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Twitch stream key", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = { keyInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Stream key") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (hasKey) "Stream key saved (encrypted)" else "No stream key saved",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The view model answers through the snackbar: saved, or asks for a key.
                    Button(onClick = { viewModel.saveStreamKey(keyInput) }) { Text("Save") }
                }
            }
        }

        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("Continue to Studio") }
    }
}
