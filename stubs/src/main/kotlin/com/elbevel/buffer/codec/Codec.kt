// Replacement for the outside library com.elbevel.buffer (not served here): the codec contract
// with only the members this project calls.
package com.elbevel.buffer.codec

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.WriteBuffer

interface Codec<T> {
    fun decode(
        buffer: ReadBuffer,
        context: DecodeContext,
    ): T

    fun encode(
        buffer: WriteBuffer,
        value: T,
        context: EncodeContext,
    )

    fun wireSize(
        value: T,
        context: EncodeContext,
    ): WireSize

    fun sizeHint(
        value: T,
        context: EncodeContext,
    ): Int
}

sealed interface DecodeContext {
    data object Empty : DecodeContext
}

sealed interface EncodeContext {
    data object Empty : EncodeContext
}

sealed interface PeekResult {
    data object NoFraming : PeekResult

    data class Complete(val size: Int) : PeekResult

    data object NeedsMoreData : PeekResult
}

sealed interface WireSize {
    data class Exact(val value: Int) : WireSize

    data object BackPatch : WireSize
}
