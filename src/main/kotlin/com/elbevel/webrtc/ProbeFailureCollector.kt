/*
 * Builds a collector that reports each interface-enumeration failure on the peer as an
 * InterfaceProbeFailed diagnostic.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.ice.InterfaceEnumerationFailure

import kotlinx.coroutines.flow.FlowCollector

internal fun NativePeerConnection.probeFailureCollector(): FlowCollector<InterfaceEnumerationFailure> =
    FlowCollector { failure ->
        report(SessionDiagnostic.InterfaceProbeFailed(failure))
    }
