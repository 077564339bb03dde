package com.selrario.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Serves files as a document provider does: content:// URIs with a display name and a type. */
class CoverProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Registers the provider with a 640x360 cover.png and a notes.txt. */
        fun register() {
            val dir = Robolectric.setupContentProvider(CoverProvider::class.java, "covers").context!!.cacheDir
            ImageIO.write(BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB), "png", File(dir, "cover.png"))
            File(dir, "notes.txt").writeText("not a picture")
        }

        fun uri(name: String): Uri = Uri.parse("content://covers/$name")
    }
}
