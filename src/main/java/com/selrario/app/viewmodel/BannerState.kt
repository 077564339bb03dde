package com.selrario.app.viewmodel

import android.graphics.Bitmap
import android.net.Uri

/** The chosen cover: its URI, the decoded source, the preview composed for the current config, and its name. */
data class BannerState(
    val sourceUri: Uri,
    val source: Bitmap,
    val previewFrame: Bitmap,
    val displayName: String?,
)
