/*
 * Builds the app-wide key store, settings repository and stream controller once when the process
 * starts, and exposes them as properties that only this class can assign.
 */
package com.selrario.app

import android.app.Application
import com.selrario.app.data.SettingsRepository
import com.selrario.app.security.SecureKeyStore
import com.selrario.app.streaming.StreamController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class SelraRioApp : Application() {

    /** Application-scoped coroutine scope. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Unset until onCreate runs; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var secureKeyStore: SecureKeyStore
        private set
    lateinit var settingsRepository: SettingsRepository
        private set
    lateinit var streamController: StreamController
        private set

    override fun onCreate() {
        super.onCreate()
        secureKeyStore = SecureKeyStore(this)
        settingsRepository = SettingsRepository(this)
        // The SupervisorJob in appScope keeps one failed child coroutine from cancelling the
        // controller's other work.
        streamController = StreamController(this, appScope)
    }
}
