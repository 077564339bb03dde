/*
 * Shows a scrolling settings page built from cards, with everything it displays read from the view
 * model's flows: config, status, the saved-key flag and the banner. Each control sends its change
 * straight back through the matching view-model setter, and the new value returns through the
 * config flow to redraw the control. The screen keeps one piece of its own state, an unsaved draft
 * of the ingest server text. A stream being active shows a notice card and disables the stream-key
 * Clear button.
 */
package com.selrario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selrario.app.data.AudioQuality
import com.selrario.app.data.FitMode
import com.selrario.app.data.StreamOrientation
import com.selrario.app.streaming.TwitchIngest
import com.selrario.app.viewmodel.SelraRioViewModel

@Composable
fun SettingsScreen(
    viewModel: SelraRioViewModel,
    onBack: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every emission
    // recomposes the screen, so the controls always reflect the latest stored config rather than
    // local copies.
    val config by viewModel.config.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val hasKey by viewModel.hasSavedKey.collectAsStateWithLifecycle()
    val banner by viewModel.banner.collectAsStateWithLifecycle()
    // Recomputed on every recomposition, so the notice and the Clear button's enabled state follow
    // the stream status as soon as it changes.
    val locked = status.isActive

    // Null means the user has not typed in the ingest field, so the field mirrors the stored
    // server. Once the user edits the field, the draft stays non-null for the rest of this
    // screen's saved state, and later changes to the stored server are not shown. Being saveable,
    // the draft survives configuration changes.
    var ingestInput by rememberSaveable { mutableStateOf<String?>(null) }

    // The modifier order matters: the padding is applied inside the scroll container, so the 20 dp
    // inset scrolls with the content instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The caller decides what going back means; this screen only invokes the callback.
            IconButton(onClick = onBack) { BackIcon() }
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
        }

        if (locked) {
            Card(colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            )) {
                Text(
                    "Streaming settings are locked while a stream is active.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Stream defaults
        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Stream defaults", style = MaterialTheme.typography.titleMedium)

                Text("Orientation", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Button order follows the enum's declaration order, and itemShape(index,
                    // count) rounds only the outer corners of the first and last segments.
                    StreamOrientation.entries.forEachIndexed { index, o ->
                        SegmentedButton(
                            selected = config.orientation == o,
                            onClick = { viewModel.setOrientation(o) },
                            shape = SegmentedButtonDefaults.itemShape(
                                index, StreamOrientation.entries.size),
                        ) {
                            // Any orientation other than LANDSCAPE is labelled "Vertical", so a
                            // new enum entry would also appear as "Vertical".
                            Text(if (o == StreamOrientation.LANDSCAPE) "Horizontal" else "Vertical")
                        }
                    }
                }

                Text("Image fit", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    FitMode.entries.forEachIndexed { index, f ->
                        SegmentedButton(
                            selected = config.fitMode == f,
                            onClick = { viewModel.setFitMode(f) },
                            shape = SegmentedButtonDefaults.itemShape(
                                index, FitMode.entries.size),
                        ) { Text(f.label) }
                    }
                }

                Text("Audio quality", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // The segment count passed to itemShape comes from entries.size, so adding a
                    // quality level keeps the shapes correct automatically.
                    AudioQuality.entries.forEachIndexed { index, q ->
                        SegmentedButton(
                            selected = config.audioQuality == q,
                            onClick = { viewModel.setAudioQuality(q) },
                            shape = SegmentedButtonDefaults.itemShape(
                                index, AudioQuality.entries.size),
                        ) { Text(q.label.substringBefore(' ')) }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Stereo", style = MaterialTheme.typography.bodyMedium)
                    // The switch's Boolean is passed directly to the setter; the checked state
                    // changes only after the config flow emits the new value.
                    Switch(checked = config.stereo, onCheckedChange = viewModel::setStereo)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the cover name take the remaining width, so a long file name
                    // wraps instead of pushing the Default button off the row.
                    Text(
                        banner?.displayName?.let { "Cover: $it" } ?: "Cover: default banner",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Disabled when no banner is set, since there is nothing to reset.
                    OutlinedButton(
                        onClick = viewModel::clearBanner,
                        enabled = banner != null,
                    ) { Text("Default") }
                }
            }
        }

        // Video quality
        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Video quality", style = MaterialTheme.typography.titleMedium)
                // Integer division truncates, so 1,499,999 bps is shown as 1499 kbps.
                Text("Bitrate: ${config.videoBitrateBps / 1000} kbps",
                    style = MaterialTheme.typography.bodyMedium)
                // With a range of 250 to 4000 and 14 steps, the slider has 16 stops spaced (4000 −
                // 250) / 15 = 250 kbps apart: 250, 500, …, 4000. The float is truncated to whole
                // kbps before it is handed to the setter.
                Slider(
                    value = (config.videoBitrateBps / 1000).toFloat(),
                    onValueChange = { viewModel.setVideoBitrateKbps(it.toInt()) },
                    valueRange = 250f..4000f,
                    steps = 14,
                )
                Text(
                    "A static image needs little bandwidth. 500–1500 kbps is usually enough.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text("Frame rate", style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // The count of 3 given to itemShape is hard-coded and must match this list's
                    // size. If the stored fps is not 24, 30 or 60, no segment appears selected.
                    listOf(24, 30, 60).forEachIndexed { index, f ->
                        SegmentedButton(
                            selected = config.fps == f,
                            onClick = { viewModel.setFps(f) },
                            shape = SegmentedButtonDefaults.itemShape(index, 3),
                        ) { Text("$f fps") }
                    }
                }
            }
        }

        // Connection
        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Connection", style = MaterialTheme.typography.titleMedium)
                // An in-progress draft takes precedence over the stored server, so a partly typed,
                // invalid URL stays visible while the user keeps editing.
                val shown = ingestInput ?: config.ingestServer
                // Every keystroke goes into the draft, but the view model is updated only when the
                // text passes TwitchIngest.isSupportedServer, so intermediate invalid text never
                // reaches config. The error state requires a draft, so the untouched field never
                // shows an error, even if the stored value would fail the check.
                OutlinedTextField(
                    value = shown,
                    onValueChange = {
                        ingestInput = it
                        if (TwitchIngest.isSupportedServer(it)) viewModel.setIngestServer(it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ingest server") },
                    supportingText = {
                        Text("rtmp://live.twitch.tv/app/  or  rtmps://ingest.global-contribute.live-video.net:443/app/")
                    },
                    isError = ingestInput != null && !TwitchIngest.isSupportedServer(ingestInput!!),
                    singleLine = true,
                )
                // The label reads from config rather than the slider position, so it changes once
                // the setter's update comes back through the flow.
                Text("Reconnect attempts: ${config.maxReconnectAttempts}",
                    style = MaterialTheme.typography.bodyMedium)
                // A range of 0 to 20 with 19 steps gives 21 stops one apart, so truncating with
                // toInt yields exact integers. Zero is a selectable value.
                Slider(
                    value = config.maxReconnectAttempts.toFloat(),
                    onValueChange = { viewModel.setMaxReconnectAttempts(it.toInt()) },
                    valueRange = 0f..20f,
                    steps = 19,
                )
            }
        }

        // Account
        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Account", style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text depends only on the boolean flag; the key itself is never read by
                    // this screen.
                    Text(
                        if (hasKey) "Stream key saved (encrypted)" else "No stream key saved",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Clearing needs both a saved key and no active stream, since locked reflects
                    // status.isActive.
                    OutlinedButton(
                        onClick = viewModel::clearStreamKey,
                        enabled = hasKey && !locked,
                    ) { Text("Clear") }
                }
            }
        }

        // About
        Card(colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        )) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("SelraRio", style = MaterialTheme.typography.titleMedium)
                // This is static descriptive text; nothing in it depends on config or state.
                Text(
                    "A privacy-friendly audio-only streaming client built on the Twitch-supported " +
                        "RTMP/FLV ingest, using the user-held OAuth broadcaster scopes " +
                        "(channel:read:stream_key, channel:manage:broadcast). " +
                        "The stream key never leaves the device.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
