package com.garsavan.internal.debug

/** Diagnostics shipped to the SDK's remote log for sampled users. Never throws. */
internal interface RemoteDebugLog {
    fun info(tag: String, message: String, attrs: Map<String, Any?> = emptyMap())

    fun error(tag: String, message: String, throwable: Throwable? = null, attrs: Map<String, Any?> = emptyMap())

    /** The log of users outside the sample: drops everything. */
    object Noop : RemoteDebugLog {
        override fun info(tag: String, message: String, attrs: Map<String, Any?>) = Unit

        override fun error(tag: String, message: String, throwable: Throwable?, attrs: Map<String, Any?>) = Unit
    }
}
