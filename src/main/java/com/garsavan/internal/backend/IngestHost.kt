package com.garsavan.internal.backend

/** A backend host the client can report to: a stable [id] and its [origin]. */
data class IngestHost(val id: String, val origin: String)
