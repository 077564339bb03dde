// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.common

/** Connection events of one publish session, reported from the client's own threads. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
