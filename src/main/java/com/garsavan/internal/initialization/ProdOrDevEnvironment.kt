package com.garsavan.internal.initialization

/**
 * The backend environment of an app: its API endpoint and the remote debug log's dataset. The log's
 * ingest token is provisioned per build; none ships in this source.
 */
internal enum class ProdOrDevEnvironment(
    private val endpoint: String,
    val axiomDataset: String,
    val axiomToken: String,
) {
    PROD("https://api-global-gateway.prod-eu.sdk.example", "garsavan-sdk-prod", ""),
    DEV("https://api-global-gateway.dev-eu.sdk.example", "garsavan-sdk-dev", "");

    fun provide(appId: String): String = endpoint

    companion object {
        /** Apps whose id starts with `dev-` report to DEV, all others to PROD. */
        fun resolve(appId: String): ProdOrDevEnvironment = if (appId.startsWith("dev-")) DEV else PROD
    }
}
