package com.selrario.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The local ingest server of stubs/ingest: the accepted key, the app's setting for it, and its /stat page. */
object Ingest {
    const val KEY = "live_test_key"
    const val SERVER = "rtmp://127.0.0.1:1935/app"

    fun stat(): String = URL("http://127.0.0.1:8080/stat").readText()

    /**
     * Polls [condition] for [timeoutMs] of real time on the test (main) thread, letting [idle] run the main
     * thread's due work in between (the looper's clock is not real time: it only moves when idled).
     */
    fun awaitTrue(
        timeoutMs: Long = 10_000,
        idle: () -> Unit = { shadowOf(Looper.getMainLooper()).idle() },
        condition: () -> Boolean,
    ) {
        repeat((timeoutMs / 50).toInt()) {
            if (condition()) return
            idle()
            Thread.sleep(50)
        }
        check(condition()) { "Timed out" }
    }
}
