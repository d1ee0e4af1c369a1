package com.garsavan.internal.service

import java.util.UUID

/** Makes a new random id (event ids, request ids, load ids). */
internal class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
