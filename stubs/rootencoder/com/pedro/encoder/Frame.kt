// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.encoder

/** A slice of raw media data: [size] bytes of [buffer] from [offset]. */
class Frame(val buffer: ByteArray, val offset: Int, val size: Int)
