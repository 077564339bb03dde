// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

/** Receives each block of 16-bit little-endian PCM read from the microphone. */
interface GetMicrophoneData {
    fun inputPCMData(frame: Frame)
}
