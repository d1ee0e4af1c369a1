package co.gartelor.link.api

/** Where in the host app linking was started; sent as `sub2` in the linking URL. */
enum class PlacementType(val value: String) {
    SETTINGS("settings"),
    POPUP("popup"),
    NOTIFICATION("notification"),
    PROMO("promo"),
}
