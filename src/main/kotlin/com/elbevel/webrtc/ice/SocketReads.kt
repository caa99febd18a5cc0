package com.elbevel.webrtc.ice

import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.DatagramReadResult

import java.util.concurrent.CancellationException

/**
 * `receive()` against an open channel, `Closed` for any failure,
 * re-throwing only `CancellationException` to preserve cooperative cancellation.
 */
internal suspend fun AddressedDatagramChannel.receiveOrClosed(): DatagramReadResult =
    try {
        receive()
    } catch (e: CancellationException) {
        // Caught before the general handler so cancellation still stops the coroutine instead of
        // reading as Closed.
        throw e
    } catch (e: Exception) {
        DatagramReadResult.Closed()
    }
