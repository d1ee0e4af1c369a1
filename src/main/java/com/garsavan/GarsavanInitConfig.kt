package com.garsavan

import android.content.Context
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

    internal companion object {
        /** The application context, handed in by GarsavanSdk.initialize. */
        @Volatile
        var appContext: Context? = null

        private fun installId(): String = synchronized(this) {
            val prefs = appContext
                ?.getSharedPreferences("garsavan_install", Context.MODE_PRIVATE)
                ?: return UUID.randomUUID().toString()
            prefs.getString("id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).commit() }
        }
    }
}
