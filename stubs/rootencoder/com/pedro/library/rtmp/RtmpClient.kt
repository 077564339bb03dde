// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: only the members SelraRio calls.
// It speaks real RTMP to the ingest server: handshake, AMF0 connect / createStream / publish, @setDataFrame
// onMetaData, audio as FLV linear PCM (little-endian). Its video messages carry no picture: the GL surface and the
// video encoder behind VideoSource are device parts that Robolectric lacks, so each is an empty AVC packet.
package com.pedro.library.rtmp

import android.util.Log
import com.pedro.common.ConnectChecker
import com.pedro.encoder.Frame
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocketFactory
import kotlin.concurrent.thread
import kotlin.random.Random

/** One publisher connection at a time, with its send queue, counters and retries. */
class RtmpClient(private val connectChecker: ConnectChecker) {
    private var logs = true
    private var socketTimeoutMs = 5_000L
    private var reTries = 0
    private var retriesLeft = 0
    private var checkServerAlive = false
    @Volatile private var sendPings = false

    private var width = 0
    private var height = 0
    private var fps = 30
    private var keyFrameEvery = 60
    private var videoBitrate = 0
    private var sampleRate = 0
    private var isStereo = false
    private var audioBitrate = 0
    private var audioTagHeader = 0

    private var url: String? = null
    @Volatile private var session: Session? = null

    @Volatile var sentVideoFrames = 0L
        private set
    @Volatile var droppedVideoFrames = 0L
        private set
    @Volatile var sentAudioFrames = 0L
        private set
    @Volatile var droppedAudioFrames = 0L
        private set

    fun setLogs(enabled: Boolean) { logs = enabled }
    fun setSocketTimeout(timeoutMs: Long) { socketTimeoutMs = timeoutMs }
    fun setReTries(count: Int) { reTries = count; retriesLeft = count }
    /** When on, a live connection from which nothing arrives for the socket timeout counts as lost. */
    fun setCheckServerAlive(enabled: Boolean) { checkServerAlive = enabled }
    /** When on, the server's ping requests are answered. */
    fun shouldSendPings(enabled: Boolean) { sendPings = enabled }

    /** True while the send queue is at least half full: the network is slower than the media. */
    fun hasCongestion(): Boolean = (session?.queue?.size ?: 0) >= QUEUE_CAPACITY / 2

    /**
     * Width, height and bitrate reach the server only through onMetaData. No video is encoded
     * here, so the bitrate is announced but never produced.
     */
    internal fun setVideoInfo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int) {
        this.width = width
        this.height = height
        this.fps = fps
        keyFrameEvery = maxOf(1, fps * iFrameInterval)
        videoBitrate = bitrate
    }

    internal fun setAudioInfo(sampleRate: Int, isStereo: Boolean, bitrate: Int) {
        this.sampleRate = sampleRate
        this.isStereo = isStereo
        audioBitrate = bitrate
        // FLV audio tag: format 3 (linear PCM, little-endian), the nearest rate it can name, 16-bit, channels.
        val rateBits = when { sampleRate >= 44_100 -> 3; sampleRate >= 22_050 -> 2; sampleRate >= 11_025 -> 1; else -> 0 }
        audioTagHeader = (3 shl 4) or (rateBits shl 2) or 2 or (if (isStereo) 1 else 0)
    }

    internal fun connect(url: String) {
        this.url = url
        retriesLeft = reTries
        sentVideoFrames = 0; droppedVideoFrames = 0; sentAudioFrames = 0; droppedAudioFrames = 0
        session = Session(url, 0).also { it.start() }
    }

    /** Reconnects after [delay] ms to [backupUrl], or else to the last URL; false when no retry is left. */
    fun reTry(delay: Long, reason: String, backupUrl: String? = null): Boolean {
        val target = backupUrl ?: url ?: return false
        if (retriesLeft <= 0) return false
        retriesLeft--
        log("Retry in $delay ms: $reason")
        session?.close()
        session = Session(target, delay).also { it.start() }
        return true
    }

    internal fun disconnect() {
        val s = session ?: return
        session = null
        s.close()
        if (s.published) connectChecker.onDisconnect()
    }

    /**
     * Each block is stamped with the milliseconds since publish began at the moment it is queued,
     * because Frame carries no time. RootEncoder's sendAudio instead takes the encoder's
     * MediaCodec.BufferInfo with its presentation time.
     */
    internal fun sendAudio(frame: Frame) {
        val s = session?.takeIf { it.published } ?: return
        val payload = ByteArray(frame.size + 1)
        payload[0] = audioTagHeader.toByte()
        System.arraycopy(frame.buffer, frame.offset, payload, 1, frame.size)
        if (!s.queue.offer(Media(false, s.timestamp(), payload))) droppedAudioFrames++
    }

    private fun log(message: String) {
        if (logs) Log.i(TAG, message)
    }

    private class Media(val video: Boolean, val timestamp: Int, val payload: ByteArray)

    private class Endpoint(val tls: Boolean, val host: String, val port: Int, val app: String, val key: String) {
        val tcUrl get() = "${if (tls) "rtmps" else "rtmp"}://$host:$port/$app"
    }

    /** Chunk stream state of the incoming side: what fmt 1 to 3 headers leave out. */
    private class InChunk {
        var length = 0
        var type = 0
        var extended = false
        var buffer: ByteArray? = null
        var filled = 0
    }

    private inner class Session(private val url: String, private val delayMs: Long) : Thread("rtmp") {
        val queue = ArrayBlockingQueue<Media>(QUEUE_CAPACITY)
        @Volatile var published = false
        @Volatile private var closed = false
        @Volatile private var socket: Socket? = null
        private lateinit var input: DataInputStream
        private lateinit var output: OutputStream
        private var streamId = 0
        private var startNs = 0L
        private var inChunkSize = 128
        private val inChunks = HashMap<Int, InChunk>()
        private val lost = AtomicBoolean()
        private val writeLock = Any()

        fun timestamp(): Int = ((System.nanoTime() - startNs) / 1_000_000).toInt()

        fun close() {
            closed = true
            interrupt()
            runCatching { socket?.close() }
        }

        override fun run() {
            if (delayMs > 0) try { sleep(delayMs) } catch (e: InterruptedException) { return }
            if (closed) return
            connectChecker.onConnectionStarted(url)
            val endpoint = parse(url) ?: return fail("Endpoint malformed, expected rtmp(s)://host[:port]/app/key")
            try {
                open(endpoint)
                handshake()
                writeMessage(CSID_CONTROL, 1, 0, 0, ByteBuffer.allocate(4).putInt(OUT_CHUNK_SIZE).array())
                writeCommand(CSID_COMMAND, 0, "connect", 1, mapOf(
                    "app" to endpoint.app, "type" to "nonprivate",
                    "flashVer" to "FMLE/3.0 (compatible; FMSc/1.0)", "tcUrl" to endpoint.tcUrl,
                ))
                awaitResult(1)
                writeCommand(CSID_COMMAND, 0, "createStream", 2, null)
                streamId = (awaitResult(2).getOrNull(3) as? Double)?.toInt() ?: throw IOException("No stream id")
            } catch (e: Exception) {
                return fail(describe(e))
            }
            val code = try {
                writeCommand(CSID_STREAM, streamId, "publish", 3, null, endpoint.key, "live")
                awaitPublishStatus()
            } catch (e: SocketTimeoutException) {
                return fail("Timeout waiting for the publish answer")
            } catch (e: IOException) {
                // The ingest server refuses a stream key by closing the connection after publish.
                if (!closed) { close(); connectChecker.onAuthError() }
                return
            }
            if (code != "NetStream.Publish.Start") return fail(code)
            try {
                startNs = System.nanoTime()
                socket?.soTimeout = if (checkServerAlive) socketTimeoutMs.toInt() else 0
                writeMetadata()
            } catch (e: Exception) {
                return fail(describe(e))
            }
            published = true
            log("Publishing to ${endpoint.host}:${endpoint.port}/${endpoint.app}")
            connectChecker.onConnectionSuccess()
            thread(name = "rtmp-send") { sendLoop() }
            thread(name = "rtmp-video") { videoLoop() }
            try {
                while (!closed) readCommand()
            } catch (e: Exception) {
                lose()
            }
        }

        private fun fail(reason: String) {
            if (closed) return
            close()
            log("Connection failed: $reason")
            connectChecker.onConnectionFailed(reason)
        }

        private fun lose() {
            if (closed || !lost.compareAndSet(false, true)) return
            close()
            log("Connection lost")
            connectChecker.onDisconnect()
        }

        private fun describe(e: Exception): String = when (e) {
            is SocketTimeoutException -> "Timeout"
            else -> e.message ?: e.javaClass.simpleName
        }

        private fun open(endpoint: Endpoint) {
            val timeout = socketTimeoutMs.toInt()
            val plain = Socket()
            socket = plain
            plain.connect(InetSocketAddress(endpoint.host, endpoint.port), timeout)
            val s = if (endpoint.tls) {
                (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, endpoint.host, endpoint.port, true)
            } else plain
            socket = s
            if (closed) throw IOException("Closed")
            s.soTimeout = timeout
            s.tcpNoDelay = true
            input = DataInputStream(BufferedInputStream(s.getInputStream()))
            output = BufferedOutputStream(s.getOutputStream())
        }

        private fun handshake() {
            // C0 (version 3) and C1: time and zero fields, then random bytes.
            val c1 = Random.nextBytes(HANDSHAKE_SIZE).also { it.fill(0, 0, 8) }
            output.write(3)
            output.write(c1)
            output.flush()
            if (input.readUnsignedByte() != 3) throw IOException("Unsupported RTMP version")
            val s1 = ByteArray(HANDSHAKE_SIZE).also { input.readFully(it) }
            output.write(s1) // C2 echoes S1
            output.flush()
            input.readFully(ByteArray(HANDSHAKE_SIZE)) // S2
        }

        private fun writeMetadata() {
            val amf = Amf0Writer()
            amf.value("@setDataFrame")
            amf.value("onMetaData")
            amf.ecmaArray(mapOf(
                "duration" to 0, "width" to width, "height" to height, "framerate" to fps,
                "videodatarate" to videoBitrate / 1000.0, "videocodecid" to 7,
                "audiodatarate" to audioBitrate / 1000.0, "audiosamplerate" to sampleRate,
                "audiosamplesize" to 16, "stereo" to isStereo, "audiocodecid" to 3,
            ))
            writeMessage(CSID_STREAM, 18, 0, streamId, amf.bytes())
        }

        private fun sendLoop() {
            var windowStart = System.nanoTime()
            var bytes = 0L
            try {
                while (!closed) {
                    val media = queue.poll(100, TimeUnit.MILLISECONDS)
                    if (media != null) {
                        bytes += writeMessage(
                            if (media.video) CSID_VIDEO else CSID_AUDIO,
                            if (media.video) 9 else 8, media.timestamp, streamId, media.payload,
                        )
                        if (media.video) sentVideoFrames++ else sentAudioFrames++
                    }
                    val now = System.nanoTime()
                    if (now - windowStart >= 1_000_000_000L) {
                        connectChecker.onNewBitrate(bytes * 8)
                        bytes = 0
                        windowStart = now
                    }
                }
            } catch (e: Exception) {
                lose()
            }
        }

        /**
         * Video messages come from this client's own clock rather than from an encoder, as
         * RootEncoder's sendVideo would. There is one packet every 1/fps second and a key frame
         * every fps times iFrameInterval packets; at 30 fps and 2 s those are indexes 0, 60, 120
         * and so on. When the loop falls behind, it restarts its schedule from now instead of
         * sending a burst.
         */
        private fun videoLoop() {
            val period = 1_000_000_000L / fps
            var next = System.nanoTime()
            var index = 0L
            while (!closed) {
                // Frame type (key or inter) with codec id 7 (AVC), a NAL unit packet that holds no NAL unit.
                val frameType = if (index++ % keyFrameEvery == 0L) 0x17 else 0x27
                val payload = byteArrayOf(frameType.toByte(), 1, 0, 0, 0)
                if (!queue.offer(Media(true, timestamp(), payload))) droppedVideoFrames++
                next += period
                val wait = next - System.nanoTime()
                if (wait <= 0) next = System.nanoTime()
                else try { sleep(wait / 1_000_000, (wait % 1_000_000).toInt()) } catch (e: InterruptedException) { return }
            }
        }

        private fun writeCommand(csid: Int, stream: Int, name: String, transaction: Int, obj: Map<String, Any?>?, vararg args: Any?) {
            val amf = Amf0Writer()
            amf.value(name)
            amf.value(transaction.toDouble())
            amf.value(obj)
            args.forEach { amf.value(it) }
            writeMessage(csid, 20, 0, stream, amf.bytes())
        }

        /** Writes one message in chunks: a type 0 header first, type 3 headers after. Returns the bytes written. */
        private fun writeMessage(csid: Int, type: Int, timestamp: Int, stream: Int, payload: ByteArray): Int {
            val out = ByteArrayOutputStream(payload.size + 32)
            val extended = timestamp >= 0xFFFFFF
            out.write(csid)
            out.writeInt(if (extended) 0xFFFFFF else timestamp, 3)
            out.writeInt(payload.size, 3)
            out.write(type)
            out.writeInt(Integer.reverseBytes(stream), 4)
            if (extended) out.writeInt(timestamp, 4)
            var pos = 0
            while (true) {
                val n = minOf(OUT_CHUNK_SIZE, payload.size - pos)
                out.write(payload, pos, n)
                pos += n
                if (pos >= payload.size) break
                out.write(0xC0 or csid)
                if (extended) out.writeInt(timestamp, 4)
            }
            synchronized(writeLock) {
                output.write(out.toByteArray())
                output.flush()
            }
            return out.size()
        }

        /** Reads chunks until one message is whole; returns its type id and payload. */
        private fun readMessage(): Pair<Int, ByteArray> {
            while (true) {
                val first = input.readUnsignedByte()
                val fmt = first shr 6
                val csid = when (val id = first and 0x3F) {
                    0 -> input.readUnsignedByte() + 64
                    1 -> input.readUnsignedByte() + input.readUnsignedByte() * 256 + 64
                    else -> id
                }
                val chunk = inChunks.getOrPut(csid) { InChunk() }
                if (fmt <= 2) {
                    val timestamp = readInt24()
                    if (fmt <= 1) {
                        chunk.length = readInt24()
                        chunk.type = input.readUnsignedByte()
                    }
                    if (fmt == 0) input.readInt() // message stream id
                    chunk.extended = timestamp == 0xFFFFFF
                }
                if (chunk.extended) input.readInt()
                val buffer = chunk.buffer ?: ByteArray(chunk.length).also { chunk.buffer = it; chunk.filled = 0 }
                val n = minOf(inChunkSize, chunk.length - chunk.filled)
                input.readFully(buffer, chunk.filled, n)
                chunk.filled += n
                if (chunk.filled >= chunk.length) {
                    chunk.buffer = null
                    return chunk.type to buffer
                }
            }
        }

        private fun readInt24(): Int =
            (input.readUnsignedByte() shl 16) or (input.readUnsignedByte() shl 8) or input.readUnsignedByte()

        /** Handles protocol control messages; returns the values of an AMF0 command, or null for anything else. */
        private fun readCommand(): List<Any?>? {
            val (type, body) = readMessage()
            // Only set chunk size, ping requests and AMF0 commands are acted on. Window
            // acknowledgement size, set peer bandwidth and abort messages are read and dropped,
            // and no acknowledgement is ever sent, while the RTMP specification has a receiver
            // acknowledge each window of bytes.
            when (type) {
                1 -> inChunkSize = ByteBuffer.wrap(body).int and 0x7FFFFFFF
                // User control event 6, a ping request: answered with event 7 and the same time.
                4 -> if (sendPings && body.size >= 6 && body[0].toInt() == 0 && body[1].toInt() == 6) {
                    writeMessage(CSID_CONTROL, 4, 0, 0, byteArrayOf(0, 7) + body.copyOfRange(2, 6))
                }
                20 -> return Amf0Reader(body).readAll()
            }
            return null
        }

        private fun awaitResult(transaction: Int): List<Any?> {
            while (true) {
                val command = readCommand() ?: continue
                if (command.getOrNull(1) != transaction.toDouble()) continue
                when (command[0]) {
                    "_result" -> return command
                    "_error" -> throw IOException(
                        (command.getOrNull(3) as? Map<*, *>)?.let { it["description"] ?: it["code"] }?.toString() ?: "Refused"
                    )
                }
            }
        }

        private fun awaitPublishStatus(): String {
            while (true) {
                val command = readCommand() ?: continue
                if (command[0] != "onStatus") continue
                val info = command.getOrNull(3) as? Map<*, *> ?: continue
                val code = info["code"]?.toString() ?: continue
                if (code == "NetStream.Publish.Start" || info["level"] == "error") return code
            }
        }
    }

    private companion object {
        const val TAG = "RtmpClient"
        const val HANDSHAKE_SIZE = 1536
        const val OUT_CHUNK_SIZE = 4096
        const val QUEUE_CAPACITY = 120
        const val CSID_CONTROL = 2
        const val CSID_COMMAND = 3
        const val CSID_STREAM = 4
        const val CSID_AUDIO = 6
        const val CSID_VIDEO = 7
        val URL = Regex("(rtmps?)://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)", RegexOption.IGNORE_CASE)

        fun parse(url: String): Endpoint? {
            val (scheme, host, port, app, key) = URL.matchEntire(url.trim())?.destructured ?: return null
            val tls = scheme.equals("rtmps", ignoreCase = true)
            return Endpoint(tls, host, port.toIntOrNull() ?: if (tls) 443 else 1935, app, key)
        }

        fun ByteArrayOutputStream.writeInt(value: Int, bytes: Int) {
            for (i in bytes - 1 downTo 0) write(value shr (8 * i))
        }
    }
}
