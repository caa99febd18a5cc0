// Replacement for the outside library com.elbevel.buffer (not served here): the codec
// annotations, markers only; nothing reads them.
package com.elbevel.buffer.codec.annotations

enum class Endianness { Big }

@Target(AnnotationTarget.CLASS)
annotation class ProtocolMessage(val wireOrder: Endianness = Endianness.Big)

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class RemainingBytes

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class When(val predicate: String)
