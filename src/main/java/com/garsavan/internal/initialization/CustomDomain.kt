package com.garsavan.internal.initialization

/** The init parameters' custom backend domain, which replaces the default endpoint. */
internal object CustomDomain {
    const val KEY = "customDomain"

    /** The custom domain in [params] (a bare host gets `https://`), else [default]. */
    fun resolveEndpoint(params: Map<String, String>?, default: () -> String): String {
        val domain = params?.get(KEY)?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return default()
        return if ("://" in domain) domain else "https://$domain"
    }
}
