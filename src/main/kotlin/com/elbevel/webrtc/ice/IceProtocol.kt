/*
 * Frees a sent buffer's native memory, but only when it is a PlatformBuffer; other readers are
 * left untouched.
 */
package com.elbevel.webrtc.ice

import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer

internal fun ReadBuffer.releaseAfterSend() {
    (this as? PlatformBuffer)?.freeNativeMemory()
}
