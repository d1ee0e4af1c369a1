package co.gartelor.link.api

/**
 * Sealed class representing the different types of tracking events that the Link SDK can generate.
 *
 * @property type The string representation of the event type
 */
sealed class TrackingEventType(val type: String) {

    /**
     * Event fired when a popup is displayed to the user.
     */
    data object PopupShow : TrackingEventType("link_popup_show")

    /**
     * Event fired when a popup is dismissed by the user.
     */
    data object PopupDismiss : TrackingEventType("link_popup_dismiss")

    /**
     * Event fired when a user clicks on the call-to-action button in a popup.
     */
    data object PopupCtaClick : TrackingEventType("link_popup_cta_click")

    /**
     * Event fired when notifications are received.
     * @param notificationIds List of unique identifiers of the received notifications
     */
    data class NotificationsReceive(val notificationIds: List<String>) :
        TrackingEventType("link_notifications_receive")

    /**
     * Event fired when notifications are displayed to the user.
     * @param notificationIds List of unique identifiers of the displayed notifications
     */
    data class NotificationsShow(val notificationIds: List<String>) :
        TrackingEventType("link_notifications_show")

    /**
     * Event fired when a user clicks on a notification.
     * @param notificationId The unique identifier of the clicked notification
     */
    data class NotificationClick(val notificationId: String) :
        TrackingEventType("link_notification_click")

    /**
     * Event fired when promo content is clicked by the user.
     */
    data object PromoClick : TrackingEventType("link_promo_click")

    /**
     * Event fired when the promo state is loaded.
     * @param state The current state of the promo
     */
    data class PromoLoad(val state: String) :
        TrackingEventType("link_promo_load")
}
