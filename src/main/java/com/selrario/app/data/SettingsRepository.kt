/*
 * Persists streaming preferences in a DataStore Preferences file and exposes them as flows. The
 * config flow rebuilds a whole StreamConfig on every store change, replacing missing or
 * unparseable entries with defaults. Each setter runs its own edit transaction, and numeric
 * setters clamp before writing. Enum settings are stored by constant name, so a renamed constant
 * reads back as its default.
 */
package com.selrario.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.selrario.app.streaming.TwitchIngest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate so every SettingsRepository shares one store for this file name, since
 * DataStore allows only one active instance per file.
 */
private val Context.dataStore by preferencesDataStore(name = "selrario_settings")

/**
 * Persisted user preferences (DataStore Preferences).
 */
class SettingsRepository(private val context: Context) {

    // runCatching around valueOf turns unknown stored names into the default. Bitrate is scaled on
    // read: 2500 stored gives 2500000 bps, and a missing value gives 1000000. A stored server that
    // TwitchIngest rejects falls back to the global default.
    val config: Flow<StreamConfig> = context.dataStore.data.map { p ->
        StreamConfig(
            orientation = p[Keys.ORIENTATION]?.let { runCatching { StreamOrientation.valueOf(it) }.getOrNull() }
                ?: StreamOrientation.LANDSCAPE,
            fitMode = p[Keys.FIT_MODE]?.let { runCatching { FitMode.valueOf(it) }.getOrNull() } ?: FitMode.FIT,
            // Stored in kbps, exposed as bps.
            videoBitrateBps = 1000 * (p[Keys.VIDEO_BITRATE_KBPS] ?: 1000),
            fps = p[Keys.FPS] ?: 30,
            audioQuality = p[Keys.AUDIO_QUALITY]?.let { runCatching { AudioQuality.valueOf(it) }.getOrNull() }
                ?: AudioQuality.HIGH,
            stereo = p[Keys.STEREO] ?: false,
            ingestServer = p[Keys.INGEST_SERVER]?.takeIf { TwitchIngest.isSupportedServer(it) }
                ?: "rtmps://ingest.global-contribute.live-video.net/app",
            maxReconnectAttempts = p[Keys.MAX_RECONNECT] ?: 8
        )
    }

    suspend fun setOrientation(value: StreamOrientation) { context.dataStore.edit { it[Keys.ORIENTATION] = value.name } }
    suspend fun setFitMode(value: FitMode) { context.dataStore.edit { it[Keys.FIT_MODE] = value.name } }

    /**
     * Stored as kbps, clamped to 100..8000.
     */
    suspend fun setVideoBitrateKbps(kbps: Int) { context.dataStore.edit { it[Keys.VIDEO_BITRATE_KBPS] = kbps.coerceIn(100, 8000) } }

    // Out-of-range input is clamped, not rejected: 120 is stored as 60, and 10 as 15.
    suspend fun setFps(fps: Int) { context.dataStore.edit { it[Keys.FPS] = fps.coerceIn(15, 60) } }
    suspend fun setAudioQuality(value: AudioQuality) { context.dataStore.edit { it[Keys.AUDIO_QUALITY] = value.name } }
    suspend fun setStereo(value: Boolean) { context.dataStore.edit { it[Keys.STEREO] = value } }
    // Only whitespace is removed here, because support is checked when config reads the value.
    suspend fun setIngestServer(value: String) { context.dataStore.edit { it[Keys.INGEST_SERVER] = value.trim() } }
    suspend fun setMaxReconnectAttempts(value: Int) {
        // Negative counts are stored as 0 and counts above 30 as 30.
        context.dataStore.edit { it[Keys.MAX_RECONNECT] = value.coerceIn(0, 30) }
    }

    /**
     * Persists the URI string of the selected banner image. Null clears it.
     */
    suspend fun setBannerUri(uri: String?) {
        context.dataStore.edit {
            // Removing the key, rather than writing an empty string, makes bannerUri emit null.
            if (uri == null) it.remove(Keys.BANNER_URI) else it[Keys.BANNER_URI] = uri
        }
    }

    /** Observes the saved banner image URI (null when unset). */
    val bannerUri: Flow<String?> = context.dataStore.data.map { it[Keys.BANNER_URI] }

    // These strings are the on-disk key names, so changing one orphans values already saved under
    // the old name.
    private object Keys {
        val ORIENTATION = stringPreferencesKey("orientation")
        val FIT_MODE = stringPreferencesKey("fit_mode")
        val VIDEO_BITRATE_KBPS = intPreferencesKey("video_bitrate_kbps")
        val FPS = intPreferencesKey("fps")
        val AUDIO_QUALITY = stringPreferencesKey("audio_quality")
        val STEREO = booleanPreferencesKey("stereo")
        val INGEST_SERVER = stringPreferencesKey("ingest_server")
        val MAX_RECONNECT = intPreferencesKey("max_reconnect_attempts")
        val BANNER_URI = stringPreferencesKey("banner_uri")
    }
}
