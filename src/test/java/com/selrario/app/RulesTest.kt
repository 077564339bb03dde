package com.selrario.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.exifinterface.media.ExifInterface
import com.pedro.encoder.Frame
import com.selrario.app.audio.MeteredMicrophoneSource.Companion.peakLevel
import com.selrario.app.data.FitMode
import com.selrario.app.data.StreamOrientation
import com.selrario.app.host.HostRunner
import com.selrario.app.image.BannerDecoder
import com.selrario.app.image.BannerDecoder.DecodeResult
import com.selrario.app.image.FrameGeometry
import com.selrario.app.image.IntRect
import com.selrario.app.image.ScaleResult
import com.selrario.app.streaming.ReconnectPolicy
import com.selrario.app.streaming.TwitchIngest
import com.selrario.app.video.StaticImageSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(HostRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication() as SelraRioApp

    @Test
    fun reconnectPolicyRetriesWithinItsLimitAndCapsTheBackoff() {
        val policy = ReconnectPolicy(maxAttempts = 3)
        assertEquals(listOf(false, true, true, false), listOf(0, 1, 3, 4).map(policy::shouldRetry))
        assertEquals(listOf(0L, 1_000L, 8_000L, 30_000L), listOf(0, 1, 4, 6).map(policy::delayFor))
    }

    @Test
    fun twitchIngestChecksNormalisesBuildsAndSanitises() {
        assertTrue(TwitchIngest.isSupportedServer(" RTMPS://ingest.example/app"))
        assertFalse(TwitchIngest.isSupportedServer("http://ingest.example/app"))
        assertEquals(TwitchIngest.DEFAULT_SERVER, TwitchIngest.normalizeServer("  "))
        assertEquals("rtmp://a/app/key", TwitchIngest.buildEndpoint(" rtmp://a/app// ", "key"))
        assertEquals("rtmp://a/app/***", TwitchIngest.sanitize("rtmp://a/app/key", "key"))
        assertEquals("***", TwitchIngest.sanitize("rtmp://a/app/other", "key"))
    }

    @Test
    fun frameGeometryFitsAndFillsCentredAndRefusesEmptySizes() {
        assertEquals(ScaleResult(IntRect(0, 0, 400, 200), IntRect(0, 75, 300, 225)),
            FrameGeometry.compute(400, 200, 300, 300, FitMode.FIT))
        assertEquals(ScaleResult(IntRect(100, 0, 300, 200), IntRect(0, 0, 300, 300)),
            FrameGeometry.compute(400, 200, 300, 300, FitMode.FILL))
        assertThrows(IllegalArgumentException::class.java) { FrameGeometry.compute(0, 200, 300, 300, FitMode.FIT) }
        assertThrows(IllegalArgumentException::class.java) { FrameGeometry.compute(400, 200, 300, 0, FitMode.FILL) }
    }

    @Test
    fun bannerDecoderSamplesDownRefusesNonImagesAndTurnsByExif() {
        assertEquals(listOf(1, 2, 4), listOf(4096, 6000, 10_000).map { BannerDecoder.computeSampleSize(100, it, 4096) })

        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: no bitmap from other data
        val text = File(app.cacheDir, "notes.png").apply { writeText("not a picture") }
        assertEquals(DecodeResult.Failure("The selected file is not a valid image"),
            BannerDecoder.decode(app.contentResolver, Uri.fromFile(text)))

        val jpeg = File(app.cacheDir, "turned.jpg")
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg)
        ExifInterface(jpeg).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val turned = (BannerDecoder.decode(app.contentResolver, Uri.fromFile(jpeg)) as DecodeResult.Success).bitmap
        assertEquals(300 to 400, turned.width to turned.height)
    }

    @Test
    fun settingsRepositoryClampsAndFallsBackForUnknownStoredValues() = runBlocking {
        val repository = app.settingsRepository
        repository.setVideoBitrateKbps(50)
        repository.setFps(120)
        repository.setMaxReconnectAttempts(99)
        repository.setIngestServer("http://elsewhere.example/app")
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName("com.selrario.app.data.SettingsRepositoryKt")
            .getMethod("access\$getDataStore", Context::class.java).invoke(null, app) as DataStore<Preferences>
        store.edit { it[stringPreferencesKey("orientation")] = "DIAGONAL" }

        val config = repository.config.first()
        assertEquals(listOf(100_000, 60, 30), listOf(config.videoBitrateBps, config.fps, config.maxReconnectAttempts))
        assertEquals(TwitchIngest.DEFAULT_SERVER, config.ingestServer)
        assertEquals(StreamOrientation.LANDSCAPE, config.orientation)
    }

    @Test
    fun peakLevelReadsWholeLittleEndianSamplesWithinTheFrame() {
        val pcm = byteArrayOf(0x00, 0x40, 0x00, 0x80.toByte(), 0x7F)
        assertEquals(0.5f, peakLevel(Frame(pcm, 0, 2)), 0f)
        assertEquals(1f, peakLevel(Frame(pcm, 0, 5)), 0f)
        assertEquals(0f, peakLevel(Frame(pcm, 4, 1)), 0f)
    }

    @Test
    fun staticImageSourceTakesOnlyAFrameOfTheStreamSize() {
        val source = StaticImageSource(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        assertFalse(source.create(720, 1280, 30, 0))
        assertTrue(source.create(1280, 720, 30, 0))
        source.release()
        assertFalse(source.create(1280, 720, 30, 0))
    }
}
