package com.selrario.app.streaming

/** Utilidades puras (testeables) para Twitch: ingest, validación y sanitización. */
object TwitchIngest {
  const val DEFAULT_SERVER = "rtmps://ingest.global-contribute.live-video.net/app"
  /**
   * sanitize returns only this mask when the key is empty or absent from the URL.
   */
  const val MASK = "***"

  fun normalizeServer(server: String): String {
    // Blank input falls back to the default ingest, and trailing slashes are removed so
    // buildEndpoint never yields "//".
    val s = server.trim().ifBlank { DEFAULT_SERVER }
    return s.trimEnd('/')
  }

  fun isSupportedServer(server: String): Boolean {
    val s = server.trim().lowercase()
    return s.startsWith("rtmp://") || s.startsWith("rtmps://")
  }

  /**
   * Construye el endpoint RTMP(S) final con un '/' entre servidor y clave.
   */
  fun buildEndpoint(server: String, streamKey: String): String = "${normalizeServer(server)}/$streamKey"

  /** Reemplaza la clave por la máscara para no filtrarla en logs/pantalla. */
  fun sanitize(
    url: String,
    streamKey: String,
  ): String = if (streamKey.isEmpty() || !url.contains(streamKey)) MASK else url.replace(streamKey, MASK)
}
