/*
 * Two agent roles; opposite maps each role to the other, for example Controlling to Controlled.
 */
package com.elbevel.webrtc.ice

enum class IceRole {
    Controlling,
    Controlled,
    ;

    inline val opposite: IceRole
        get() = if (this == Controlling) Controlled else Controlling
}
