package com.elbevel.webrtc.sctp

/**
 * The result carried in a Re-configuration Response. `SuccessNothingToDo` (0) means the request
 * succeeded without any change being needed and `SuccessPerformed` (1) means the requested
 * change was done.
 *
 * @param wireValue 32-bit value carried in the result field.
 */
public enum class ReConfigResult(
    public val wireValue: UInt,
) {
    /**
     * Values are matched by wireValue, not by ordinal, so entries may be reordered freely.
     */
    SuccessNothingToDo(0u),
    SuccessPerformed(1u),
    Denied(2u),
    ErrorWrongSsn(3u),
    ErrorRequestAlreadyInProgress(4u),
    ErrorBadSequenceNumber(5u),

    /** The request is still in progress. */
    InProgress(6u),
    ;

    /** True for the two success results; false for every error/in-progress result. */
    val isSuccess: Boolean get() = this == SuccessNothingToDo || this == SuccessPerformed

    /**
     * Unknown codes give null rather than throwing, so callers choose how to treat them.
     */
    public companion object {
        /**
         * The [ReConfigResult] for [wire], or `null` if the wire carries a code that is not known.
         */
        internal fun ofWire(wire: UInt): ReConfigResult? = entries.firstOrNull { it.wireValue == wire }
    }
}
