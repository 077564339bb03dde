package com.selrario.app.viewmodel

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.selrario.app.SelraRioApp
import com.selrario.app.data.AudioQuality
import com.selrario.app.data.FitMode
import com.selrario.app.data.StreamConfig
import com.selrario.app.data.StreamOrientation
import com.selrario.app.image.BannerDecoder
import com.selrario.app.image.DefaultBanner
import com.selrario.app.image.FrameComposer
import com.selrario.app.service.StreamService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * UI-facing state holder.  Exposes the live [StreamController] status, the audio level
 * meter, the persisted [StreamConfig] and the currently selected banner image.
 */
class SelraRioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Getters, so each access goes through the application object at the time of use.
     */
    private val app get() = getApplication<SelraRioApp>()
    private val controller get() = app.streamController
    private val settings get() = app.settingsRepository
    private val keyStore get() = app.secureKeyStore

    val status = controller.status
    val audioLevel = controller.audioLevel

    /**
     * Eagerly shared, so config.value holds the default StreamConfig until settings emit their
     * first value.
     */
    val config: StateFlow<StreamConfig> = settings.config
        .stateIn(viewModelScope, SharingStarted.Eagerly, StreamConfig())

    private val _banner = MutableStateFlow<BannerState?>(null)
    val banner: StateFlow<BannerState?> = _banner.asStateFlow()

    /** Default branded art for the current config, shown when no cover is chosen. */
    private val _defaultFrame = MutableStateFlow<Bitmap?>(null)
    val defaultFrame: StateFlow<Bitmap?> = _defaultFrame.asStateFlow()

    /**
     * Read synchronously once; afterwards kept in step only by saveStreamKey and clearStreamKey.
     */
    private val _hasSavedKey = MutableStateFlow(keyStore.hasStreamKey())
    val hasSavedKey: StateFlow<Boolean> = _hasSavedKey.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    init {
        // Keep the default (no-cover) branded frame in sync with the current config.
        // Old frames are recycled.
        viewModelScope.launch {
            config.collect { cfg ->
                val old = _defaultFrame.value
                val fresh = withContext(Dispatchers.Default) {
                    DefaultBanner.render(cfg.width, cfg.height)
                }
                _defaultFrame.value = fresh
                // Recycle only after the fresh frame is published, so the current value of
                // defaultFrame is never a recycled bitmap.
                if (old != null && !old.isRecycled) old.recycle()
            }
        }

        // Restore the last banner selection from settings on start-up.
        // Only loads if no banner is set at this point.
        viewModelScope.launch {
            // This stateIn overload suspends until settings emit a first value, then keeps
            // following later changes to the stored URI.
            val stored = settings.bannerUri.stateIn(viewModelScope)
            stored.collect { uriStr ->
                if (_banner.value == null && uriStr != null) {
                    loadBanner(Uri.parse(uriStr), persist = false)
                }
            }
        }
    }

    // ── Secure stream key ────────────────────────────────────────────────────

    fun saveStreamKey(key: String) {
        val trimmed = key.trim()
        // Whitespace-only input counts as empty and is not saved.
        if (trimmed.isEmpty()) { _message.value = "Enter a stream key first"; return }
        keyStore.saveStreamKey(trimmed)
        _hasSavedKey.value = true
        _message.value = "Stream key saved securely"
    }

    fun clearStreamKey() {
        keyStore.clearStreamKey()
        _hasSavedKey.value = false
        _message.value = "Saved stream key cleared"
    }

    // ── Banner ───────────────────────────────────────────────────────────────

    /**
     * Called when the user picks a new image.
     * Takes a persistable URI permission so it survives reboots, then loads + decodes.
     */
    fun onBannerPicked(uri: Uri) {
        viewModelScope.launch {
            // Failure is ignored (for example a URI that grants no persistable permission); the
            // image still loads for this session, but may not restore after a restart.
            runCatching {
                app.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            loadBanner(uri, persist = true)
        }
    }

    /**
     * Shared image-load + preview path used by both user selection and startup restore.
     * [persist] should be false when called from [init] to avoid re-writing an unchanged URI.
     */
    private suspend fun loadBanner(uri: Uri, persist: Boolean) {
        val decoded = withContext(Dispatchers.IO) {
            BannerDecoder.decode(app.contentResolver, uri)
        }
        when (decoded) {
            is BannerDecoder.DecodeResult.Failure -> {
                _message.value = decoded.reason
                // A failed restore keeps the stored URI; only a failed new pick clears it.
                if (persist) settings.setBannerUri(null)
            }
            is BannerDecoder.DecodeResult.Success ->
                applyBanner(uri, decoded.bitmap, persist)
        }
    }

    /**
     * Compose the preview frame for the current config and, if the running stream
     * still accepts banner updates, push a frame for the active config into it.
     */
    private suspend fun applyBanner(uri: Uri, source: Bitmap, persist: Boolean) {
        // The preview is composed for the config as read here; later config changes are handled by
        // recomposeFrame.
        val cfg = config.value
        val previewFrame = withContext(Dispatchers.Default) {
            FrameComposer.compose(source, cfg.width, cfg.height, cfg.fitMode)
        }
        val old = _banner.value
        _banner.value = BannerState(
            sourceUri = uri,
            source = source,
            previewFrame = previewFrame,
            displayName = uri.displayNameOf(),
        )
        // Identity check, not equality: re-applying the same bitmap must not recycle the source
        // just stored in the new state.
        if (old != null && old.source !== source && !old.source.isRecycled) old.source.recycle()
        if (persist) settings.setBannerUri(uri.toString())

        // Re-push to the running stream while it accepts banner updates.
        val activeCfg = controller.activeConfig
        if (controller.status.value.isActive &&
            controller.acceptsBannerUpdates() &&
            activeCfg != null
        ) {
            val liveFrame = withContext(Dispatchers.Default) {
                FrameComposer.compose(source, activeCfg.width, activeCfg.height, activeCfg.fitMode)
            }
            controller.updateBanner(liveFrame)
        }
    }

    fun clearBanner() {
        val old = _banner.value
        // Cleared synchronously, before the bitmaps are recycled in the coroutine below.
        _banner.value = null
        viewModelScope.launch {
            settings.setBannerUri(null)
            old?.source?.let { if (!it.isRecycled) it.recycle() }
            old?.previewFrame?.let { if (!it.isRecycled) it.recycle() }

            // Return to the branded banner immediately — only if the stream is still
            // accepting banner updates (same rule as pushing a new cover image).
            val activeCfg = controller.activeConfig
            // Nothing is pushed when no banner was set, so clearing twice does not resend the
            // branded frame.
            if (old != null &&
                controller.status.value.isActive &&
                controller.acceptsBannerUpdates() &&
                activeCfg != null
            ) {
                val def = withContext(Dispatchers.Default) {
                    DefaultBanner.render(activeCfg.width, activeCfg.height)
                }
                controller.updateBanner(def)
            }

            if (old != null) {
                _message.value = "Cover removed — branded banner will be used"
            }
        }
    }

    /** Recompose the preview frame when orientation or fit mode changes. */
    private suspend fun recomposeFrame() {
        val b = _banner.value ?: return
        // Read from settings, since config may not have received the value just written yet.
        val cfg = settings.config.first()
        val frame = withContext(Dispatchers.Default) {
            FrameComposer.compose(b.source, cfg.width, cfg.height, cfg.fitMode)
        }
        // Only the preview is replaced, and only if a banner still exists; a banner cleared during
        // composing stays null.
        _banner.update { it?.copy(previewFrame = frame) }
    }

    /**
     * Null when the query throws, returns no cursor, has no row or lacks a display-name column.
     */
    private fun Uri.displayNameOf(): String? = runCatching {
        app.contentResolver.query(this, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
        }
    }.getOrNull()

    // ── Stream control ───────────────────────────────────────────────────────

    fun startStream() {
        val key = keyStore.getStreamKey()
        // Checked before any coroutine starts, so no frame is rendered and no service is started
        // without a key.
        if (key.isNullOrEmpty()) {
            _message.value = "Save your Twitch stream key first"
            return
        }
        // Captured before launching, so the stream uses the config as it was when start was
        // requested.
        val cfg = config.value
        viewModelScope.launch {
            val b = _banner.value
            val banner = withContext(Dispatchers.Default) {
                // Use the user's cover if set, otherwise the generated branding banner.
                if (b != null) FrameComposer.compose(b.source, cfg.width, cfg.height, cfg.fitMode)
                else DefaultBanner.render(cfg.width, cfg.height)
            }
            // Start the foreground service before streaming begins.
            ContextCompat.startForegroundService(app, StreamService.startIntent(app))
            controller.startStreaming(banner, cfg, key)
        }
    }

    fun stopStream() {
        viewModelScope.launch { controller.stopStreaming() }
    }

    fun setMuted(muted: Boolean) = controller.setMuted(muted)

    fun setOrientation(value: StreamOrientation) {
        viewModelScope.launch {
            settings.setOrientation(value)
            recomposeFrame()
        }
    }

    fun setFitMode(value: FitMode) {
        viewModelScope.launch {
            settings.setFitMode(value)
            recomposeFrame()
        }
    }
    fun setVideoBitrateKbps(kbps: Int) { viewModelScope.launch { settings.setVideoBitrateKbps(kbps) } }
    fun setFps(fps: Int) { viewModelScope.launch { settings.setFps(fps) } }
    fun setAudioQuality(value: AudioQuality) { viewModelScope.launch { settings.setAudioQuality(value) } }
    fun setStereo(value: Boolean) { viewModelScope.launch { settings.setStereo(value) } }
    fun setIngestServer(value: String) { viewModelScope.launch { settings.setIngestServer(value) } }
    fun setMaxReconnectAttempts(value: Int) { viewModelScope.launch { settings.setMaxReconnectAttempts(value) } }

    fun consumeMessage() { _message.value = null }
}
