package com.garsavan

/**
 * Analytics calls of the SDK. Every custom payload or user state argument is a JSON object string;
 * calls never throw to the caller.
 */
interface GarsavanAnalytics {
    fun logInstallEvent(customPayloadJson: String?)

    fun logSessionStartEvent(customPayloadJson: String?)

    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    )

    fun logFullStateUpdateEvent(userStateAttributesJson: String)

    fun logPartialStateUpdateEvent(userStateAttributesJson: String)

    fun logCustomEvent(eventType: String, customPayloadJson: String?)

    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    )
}
