// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder.utils

object CodecUtil {
    /** Which encoder an error came from. */
    enum class CodecTypeError { AUDIO, VIDEO }
}
