package com.elbevel.webrtc.ice

/** The JVM interface enumerator. */
public fun systemInterfaceEnumerator(): InterfaceEnumerator = JavaInterfaceEnumerator
