// Stand-in for RootEncoder (com.pedro.*), which no registry reachable here serves: the AMF0 values its RTMP
// client sends and reads.
package com.pedro.library.rtmp

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

internal class Amf0Writer {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)

    fun bytes(): ByteArray = bytes.toByteArray()

    /**
     * Writes only null, numbers, booleans, short strings and anonymous objects. A string longer
     * than 65535 encoded bytes makes writeUTF throw, where AMF0 has the long-string marker 0x0C
     * for it.
     */
    fun value(value: Any?) {
        when (value) {
            null -> out.writeByte(0x05)
            is Number -> { out.writeByte(0x00); out.writeDouble(value.toDouble()) }
            is Boolean -> { out.writeByte(0x01); out.writeByte(if (value) 1 else 0) }
            is String -> { out.writeByte(0x02); out.writeUTF(value) }
            is Map<*, *> -> { out.writeByte(0x03); properties(value) }
            else -> throw IllegalArgumentException("No AMF0 form for ${value.javaClass}")
        }
    }

    fun ecmaArray(map: Map<String, Any?>) {
        out.writeByte(0x08)
        out.writeInt(map.size)
        properties(map)
    }

    private fun properties(map: Map<*, *>) {
        map.forEach { (key, value) -> out.writeUTF(key.toString()); value(value) }
        out.writeShort(0)
        out.writeByte(0x09) // object end
    }
}

internal class Amf0Reader(body: ByteArray) {
    private val buffer = ByteBuffer.wrap(body)

    fun readAll(): List<Any?> = buildList { while (buffer.hasRemaining()) add(read()) }

    private fun read(): Any? = when (val marker = buffer.get().toInt()) {
        0x00 -> buffer.double
        0x01 -> buffer.get().toInt() != 0
        0x02 -> string(buffer.short.toInt() and 0xFFFF)
        0x03 -> properties()
        0x05, 0x06 -> null
        0x08 -> { buffer.int; properties() }
        0x0A -> List(buffer.int) { read() }
        0x0C -> string(buffer.int)
        else -> throw IOException("Unsupported AMF0 marker $marker")
    }

    private fun string(length: Int): String = ByteArray(length).also { buffer.get(it) }.toString(Charsets.UTF_8)

    private fun properties(): Map<String, Any?> = buildMap {
        while (true) {
            val key = string(buffer.short.toInt() and 0xFFFF)
            if (key.isEmpty() && buffer.get(buffer.position()).toInt() == 0x09) {
                buffer.get()
                return@buildMap
            }
            put(key, read())
        }
    }
}
