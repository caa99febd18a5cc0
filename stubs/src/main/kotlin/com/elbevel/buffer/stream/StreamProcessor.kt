// Replacement for the outside library com.elbevel.buffer (not served here): only the member this
// project calls.
package com.elbevel.buffer.stream

/** A stream of bytes being framed; [available] counts the bytes buffered so far. */
interface StreamProcessor {
    fun available(): Int
}
