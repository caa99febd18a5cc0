// Replacement for the outside library com.elbevel.buffer (not served here): only the members
// this project calls, over a java.nio.ByteBuffer.
package com.elbevel.buffer

import java.nio.ByteBuffer

enum class ByteOrder { BIG_ENDIAN, LITTLE_ENDIAN }

/** The readable side of a buffer; reads follow [byteOrder]. */
interface ReadBuffer {
    val byteOrder: ByteOrder

    fun position(): Int

    fun position(newPosition: Int)

    fun limit(): Int

    fun setLimit(newLimit: Int)

    fun remaining(): Int = limit() - position()

    fun readShort(): Short

    fun readInt(): Int

    fun readLong(): Long

    fun readByteArray(size: Int): ByteArray
}

/** The writable side of a buffer; writes follow [byteOrder]. */
interface WriteBuffer {
    val byteOrder: ByteOrder

    fun position(): Int

    fun writeShort(value: Short)

    fun writeInt(value: Int)

    fun writeLong(value: Long)

    fun writeBytes(bytes: ByteArray)
}

/** A buffer that is both read and written; [resetForRead] flips it from writing to reading. */
class PlatformBuffer internal constructor(
    private val bytes: ByteBuffer,
) : ReadBuffer, WriteBuffer {
    override val byteOrder: ByteOrder =
        if (bytes.order() == java.nio.ByteOrder.BIG_ENDIAN) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN

    override fun position(): Int = bytes.position()

    override fun position(newPosition: Int) {
        bytes.position(newPosition)
    }

    override fun limit(): Int = bytes.limit()

    override fun setLimit(newLimit: Int) {
        bytes.limit(newLimit)
    }

    fun resetForRead() {
        bytes.flip()
    }

    /** Heap buffers hold no native memory; the call only resets the position and limit. */
    fun freeNativeMemory() {
        bytes.clear()
    }

    override fun readShort(): Short = bytes.getShort()

    override fun readInt(): Int = bytes.getInt()

    override fun readLong(): Long = bytes.getLong()

    override fun readByteArray(size: Int): ByteArray = ByteArray(size).also { bytes.get(it) }

    override fun writeShort(value: Short) {
        bytes.putShort(value)
    }

    override fun writeInt(value: Int) {
        bytes.putInt(value)
    }

    override fun writeLong(value: Long) {
        bytes.putLong(value)
    }

    override fun writeBytes(bytes: ByteArray) {
        this.bytes.put(bytes)
    }
}

/** Allocates buffers. */
interface BufferFactory {
    fun allocate(
        size: Int,
        byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN,
    ): PlatformBuffer

    /** A buffer ready for reading that holds a copy of [bytes]. */
    fun wrap(bytes: ByteArray): PlatformBuffer = allocate(bytes.size).also { it.writeBytes(bytes); it.resetForRead() }

    companion object
}

private object HeapBufferFactory : BufferFactory {
    override fun allocate(
        size: Int,
        byteOrder: ByteOrder,
    ): PlatformBuffer =
        PlatformBuffer(
            ByteBuffer.allocate(size).order(
                if (byteOrder == ByteOrder.BIG_ENDIAN) java.nio.ByteOrder.BIG_ENDIAN else java.nio.ByteOrder.LITTLE_ENDIAN,
            ),
        )
}

val BufferFactory.Companion.Default: BufferFactory get() = HeapBufferFactory

/** The same factory as [Default]. */
@get:JvmName("getDefaultFactory")
val BufferFactory.Companion.default: BufferFactory get() = HeapBufferFactory

fun BufferFactory.Companion.managed(): BufferFactory = HeapBufferFactory

/** The bytes from [ReadBuffer.position] to the limit, read without moving the position. */
fun ReadBuffer.copyRemaining(): ByteArray {
    val start = position()
    return readByteArray(remaining()).also { position(start) }
}

fun Short.swapBytes(): Short = java.lang.Short.reverseBytes(this)

fun Int.swapBytes(): Int = Integer.reverseBytes(this)

fun Long.swapBytes(): Long = java.lang.Long.reverseBytes(this)
