/*
 * True when the SCTP association state is Established or Closed, else false.
 */
package com.elbevel.webrtc

import com.elbevel.webrtc.sctp.association.SctpAssociationState

internal fun isSctpAssociationEstablishedOrClosed(it: SctpAssociationState) =
    it == SctpAssociationState.Established || it == SctpAssociationState.Closed
