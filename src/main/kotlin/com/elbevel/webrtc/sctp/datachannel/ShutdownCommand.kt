/*
 * Stateless singleton command; data object gives it readable toString and equality.
 */
package com.elbevel.webrtc.sctp.datachannel

internal data object ShutdownCommand : Command
