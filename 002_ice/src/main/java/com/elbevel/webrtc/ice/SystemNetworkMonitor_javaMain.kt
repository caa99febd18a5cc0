package com.elbevel.webrtc.ice

/** The JVM interface enumerator. */
public actual fun systemInterfaceEnumerator(): InterfaceEnumerator = JavaInterfaceEnumerator
