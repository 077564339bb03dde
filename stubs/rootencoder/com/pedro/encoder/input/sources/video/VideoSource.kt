// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture

/** A video input: the stream prepares it with the frame size and rate, then starts it on a SurfaceTexture. */
abstract class VideoSource {
    var width = 0
        private set
    var height = 0
        private set
    var fps = 0
        private set
    protected var surfaceTexture: SurfaceTexture? = null

    fun prepare(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        this.width = width
        this.height = height
        this.fps = fps
        return create(width, height, fps, rotation)
    }

    abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
    abstract fun start(surfaceTexture: SurfaceTexture)
    abstract fun stop()
    abstract fun isRunning(): Boolean
    abstract fun release()
}
