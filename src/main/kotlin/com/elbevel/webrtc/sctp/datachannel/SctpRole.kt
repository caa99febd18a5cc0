package com.elbevel.webrtc.sctp.datachannel

/**
 * Whether this peer initiates the SCTP association.
 */
public enum class SctpRole { Client, Server }
