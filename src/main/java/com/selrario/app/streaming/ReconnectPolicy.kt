package com.selrario.app.streaming

import kotlin.math.pow

/**
 * Política de reconexión con backoff exponencial (en su mayoría puro y testeable).
 *
 * Para un intento N (empezando en 1), el retraso es
 * `min(baseDelayMs * factor^(N-1), maxDelayMs)`. El reloj vive en el llamador: este objeto
 * solo calcula.
 */
class ReconnectPolicy(
  val maxAttempts: Int,
  val baseDelayMs: Long = 1_000,
  val maxDelayMs: Long = 30_000,
  val factor: Double = 2.0,
) {
  /** ¿Corresponde reintentar en el [attempt] dado (desde 1)? */
  fun shouldRetry(attempt: Int): Boolean = attempt in 1..maxAttempts

  /** Milisegundos a esperar antes del [attempt] dado (desde 1). */
  fun delayFor(attempt: Int): Long {
    // Attempts of zero or below wait 0 ms, while shouldRetry rejects them.
    if (attempt <= 0) return 0
    // With the defaults, attempt 4 waits 1000 * 2^3 = 8000 ms and attempt 6 computes 32000, which
    // is capped to 30000.
    val exp = baseDelayMs.toDouble() * factor.pow((attempt - 1).toDouble())
    return minOf(exp.toLong(), maxDelayMs)
  }
}
