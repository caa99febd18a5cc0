/*
 * True for every SCTP association state except Closed.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.sctp.association.SctpAssociationState

internal fun isSctpAssociationNotClosed(it: SctpAssociationState) = it != SctpAssociationState.Closed
