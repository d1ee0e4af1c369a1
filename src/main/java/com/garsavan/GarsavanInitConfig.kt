package com.garsavan

import android.content.Context
import com.garsavan.internal.util.AndroidHandler
import java.util.UUID

/**
 * SDK init settings. [parameters] may carry a custom domain for the backend (see CustomDomain).
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val userId: String? = null,
    val parameters: Map<String, String>? = null,
) {
    /**
     * The id the SDK reports and keys its config cache and log sampling by: the given [userId], else
     * an id generated once per install and kept in the app's preferences.
     */
    val internalUserId: String by lazy { userId?.takeIf { it.isNotBlank() } ?: installId() }

    private companion object {
        private fun installId(): String = synchronized(this) {
            val prefs = AndroidHandler.currentApplication()
                ?.getSharedPreferences("garsavan_install", Context.MODE_PRIVATE)
                ?: return UUID.randomUUID().toString()
            prefs.getString("id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).commit() }
        }
    }
}
