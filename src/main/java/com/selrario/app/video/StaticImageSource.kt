/*
 * Feeds the encoder by repainting one bitmap onto a Surface that wraps the given SurfaceTexture,
 * at the configured frame rate. create accepts a configuration only when the current bitmap
 * matches its size and is not recycled. start launches a drawing loop on the IO dispatcher, and
 * stop cancels and joins that loop before releasing the Surface. frameLock guards the bitmap, so
 * updateFrame may swap it while the loop draws.
 */
package com.selrario.app.video

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.view.Surface
import com.pedro.common.TimeUtils
import com.pedro.encoder.input.sources.video.VideoSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.math.max
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Fuente de video propia de SelraRio.
 *
 * Dibuja un bitmap estático sobre la superficie a la tasa de cuadros configurada. El bitmap
 * debe tener la resolución seleccionada y puede actualizarse con [updateFrame].
 */
class StaticImageSource(initialFrame: Bitmap) : VideoSource() {
  private val frameLock = Any()
  private val paint = Paint()
  private var frame = initialFrame
  @Volatile
  private var running = false
  private var job: Job? = null
  private var surface: Surface? = null

  fun updateFrame(newFrame: Bitmap) {
    synchronized(frameLock) {
      if (newFrame === frame) return
      val old = frame
      frame = newFrame
      // The old bitmap is recycled under the lock, so the loop can never draw it after it is
      // freed.
      if (!old.isRecycled) old.recycle()
    }
  }

  fun currentFrame(): Bitmap = synchronized(frameLock) { frame }

  override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean =
    synchronized(frameLock) {
      frame.width == width && frame.height == height && !frame.isRecycled
    }

  override fun start(surfaceTexture: SurfaceTexture) {
    this.surfaceTexture = surfaceTexture
    // A repeated start only stores the new texture; the running loop keeps drawing to its original
    // Surface.
    if (isRunning()) return
    surfaceTexture.setDefaultBufferSize(width, height)
    surface = Surface(surfaceTexture)
    running = true
    job = CoroutineScope(Dispatchers.IO).launch {
      val frameInterval = 1_000_000_000L / fps
      var time = TimeUtils.getCurrentTimeNano()
      while (running) {
        var canvas: Canvas? = null
        try {
          canvas = surface?.lockCanvas(null)
          if (canvas != null) {
            synchronized(frameLock) {
              if (!frame.isRecycled) canvas.drawBitmap(frame, 0f, 0f, paint)
            }
            surface?.unlockCanvasAndPost(canvas)
          }
        } catch (_: Exception) {
          // Se ignora el fallo y se reintenta en el siguiente cuadro.
        } finally {
          time += frameInterval
          val now = TimeUtils.getCurrentTimeNano()
          // Falling more than one interval behind (for example, more than 33,333,333 ns at 30 fps)
          // resets the schedule to now, rather than drawing a burst of catch-up frames.
          if (now - time > frameInterval) time = now
          delay(max(time - now, 0L).nanoseconds)
        }
      }
    }
  }

  override fun stop() {
    running = false
    // Blocks the caller until the loop exits, so the Surface is not released while the loop still
    // uses it.
    runBlocking {
      job?.cancelAndJoin()
    }
    job = null
    surface?.release()
    surface = null
  }

  override fun release() = synchronized(frameLock) {
    if (!frame.isRecycled) frame.recycle()
  }

  override fun isRunning(): Boolean = running
}
