// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
package com.pedro.common

object TimeUtils {
    fun getCurrentTimeNano(): Long = System.nanoTime()
}
