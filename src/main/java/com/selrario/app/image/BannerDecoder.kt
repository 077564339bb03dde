/*
 * Decodes a picked image, either from a content URI or from a raw stream, into a bitmap whose
 * longer edge is kept near a maximum and whose EXIF orientation is applied. Both paths do the same
 * steps: a bounds-only decode to learn the size, a power-of-two sample size from that size, a full
 * ARGB_8888 decode, a separate best-effort read of the EXIF orientation, and a matrix transform.
 * Problems come back as a Failure holding a message for the user, not as a thrown exception. The
 * URI path opens the content stream up to three times because each decode uses up its stream,
 * while the stream path reads all bytes once and reuses them.
 */
package com.selrario.app.image

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.InputStream

object BannerDecoder {

    const val MAX_DECODE_DIMENSION = 4096

    sealed class DecodeResult {
        data class Success(val bitmap: Bitmap) : DecodeResult()
        data class Failure(val reason: String) : DecodeResult()
    }

    fun isSupportedMimeType(mime: String?): Boolean {
        if (mime == null) return true // unknown - let BitmapFactory verify
        val normalized = mime.lowercase()
        return normalized.startsWith("image/")
    }

    fun mimeTypeFor(context: Context, uri: Uri): String? =
        context.contentResolver.getType(uri)

    fun decode(
        resolver: ContentResolver,
        uri: Uri,
        maxDimension: Int = MAX_DECODE_DIMENSION,
    ): DecodeResult {
        val mime = resolver.getType(uri)
        if (mime != null && !isSupportedMimeType(mime)) {
            return DecodeResult.Failure("Unsupported file type: $mime")
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            // This first pass reads only the header into bounds, and use closes the stream
            // afterwards; a null stream from the provider gives false here.
            val opened = resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
                true
            } ?: false
            if (!opened) {
                return DecodeResult.Failure(
                    "The image provider did not allow reading this file " +
                        "(mime=${mime ?: "unknown"}). Try a different file or folder."
                )
            }
        } catch (e: SecurityException) {
            return DecodeResult.Failure(
                "Read permission was denied for this file. Pick it again or choose a file from local storage."
            )
        } catch (e: Exception) {
            return DecodeResult.Failure(
                "Could not open the selected image (${e.javaClass.simpleName}: ${e.message})"
            )
        }

        // A bounds decode does not throw on data that is not an image; it leaves outWidth and
        // outHeight at -1, so this check is what rejects such files.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return DecodeResult.Failure("The selected file is not a valid image")
        }

        // A 6000x4000 image with a limit of 4096 gives 6000 > 4096 at sample 1, then 3000 at
        // sample 2, so it is decoded at 3000x2000.
        val sample = computeSampleSize(bounds.outWidth, bounds.outHeight, maxDimension)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        return try {
            // A new stream is needed because the bounds pass used up and closed the first one.
            val bitmap = resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            } ?: return DecodeResult.Failure("The image could not be decoded")
                // Orientation is optional: a failing EXIF parse or a null stream falls back to
                // ORIENTATION_NORMAL, so the image is still shown, just not rotated.
                val exifOrientation = runCatching {
                    resolver.openInputStream(uri)?.use { input ->
                        ExifInterface(input).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL,
                        )
                    }
                }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
                DecodeResult.Success(applyExifOrientation(bitmap, exifOrientation))
        } catch (e: OutOfMemoryError) {
            DecodeResult.Failure("The image is too large for this device")
        } catch (e: Exception) {
            DecodeResult.Failure(
                "The image could not be decoded (${e.javaClass.simpleName}: ${e.message})"
            )
        }
    }

    /**
     * Maps the EXIF orientation codes onto a Matrix. Normal or unknown codes return the source
     * untouched, so no copy is made for them.
     */
    private fun applyExifOrientation(source: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                // postScale runs after the rotation, so the image is first turned and then
                // mirrored left to right; turning 180 and mirroring gives a vertical flip.
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return source
        }
        // filter = true smooths pixels during the 90-degree turns and flips, and width and height
        // swap for the 90 and 270 cases.
        val rotated = Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true,
        )
        // The source is recycled only when a new bitmap came back, so callers must use only the
        // returned bitmap afterwards.
        if (rotated !== source) source.recycle()
        return rotated
    }

    /**
     * Decode an image from a raw byte stream.
     */
    fun decodeStream(
        stream: InputStream,
        maxDimension: Int = MAX_DECODE_DIMENSION,
    ): DecodeResult {
        // The whole stream is buffered so the bounds pass, the full decode and the EXIF read can
        // each start from byte zero. Closing the stream is left to the caller.
        val bytes = try {
            stream.readBytes()
        } catch (e: Exception) {
            return DecodeResult.Failure("Could not read image data")
        }
        if (bytes.isEmpty()) return DecodeResult.Failure("The file is empty")

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return DecodeResult.Failure("The selected file is not a valid image")
        }
        val sample = computeSampleSize(bounds.outWidth, bounds.outHeight, maxDimension)
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Only OutOfMemoryError is caught here; other exceptions thrown while decoding the bytes
        // reach the caller.
        return try {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: return DecodeResult.Failure("The image could not be decoded")
            val exifOrientation = runCatching {
                ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            DecodeResult.Success(applyExifOrientation(bitmap, exifOrientation))
        } catch (e: OutOfMemoryError) {
            DecodeResult.Failure("The image is too large for this device")
        }
    }

    /** Smallest power-of-two sample size that keeps the longer edge within [maxDimension]. */
    fun computeSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        var sample = 1
        // With 10000x500 and a limit of 4096, sample goes 1 -> 2 -> 4, since 10000/2 = 5000 is
        // still too large and 10000/4 = 2500 fits.
        while (maxOf(width, height) / sample > maxDimension) sample *= 2
        return sample
    }
}
