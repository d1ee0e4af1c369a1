/*
 * Holds Dispatchers.IO and Dispatchers.Unconfined as instance properties, so code gets both
 * through one object.
 */
package com.garsavan.internal.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProvider {
    val io: CoroutineDispatcher = Dispatchers.IO
    val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
