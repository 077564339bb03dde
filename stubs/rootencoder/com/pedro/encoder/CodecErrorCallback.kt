// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder

import android.media.MediaCodec
import com.pedro.encoder.utils.CodecUtil

interface CodecErrorCallback {
    fun onCodecError(type: CodecUtil.CodecTypeError, e: MediaCodec.CodecException)

    /** Returns true to keep encoding after [e]. */
    fun onEncodeError(type: CodecUtil.CodecTypeError, e: IllegalStateException): Boolean
}
