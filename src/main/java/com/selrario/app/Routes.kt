/*
 * Groups three constant string route keys in one shared singleton object.
 */
package com.selrario.app

object Routes {
    const val SETUP = "setup"
    const val STUDIO = "studio"
    const val SETTINGS = "settings"
}
