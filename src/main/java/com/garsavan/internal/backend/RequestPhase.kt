package com.garsavan.internal.backend

/**
 * Where a request failed. Carries a stable [wireValue] for reporting.
 */
enum class RequestPhase(val wireValue: String) {

    ENCODE("encode"),

    REQUEST("request"),

    DECODE("decode");

    /**
     * String templates and logs print the wire value, not the enum name.
     */
    override fun toString(): String = wireValue
}
