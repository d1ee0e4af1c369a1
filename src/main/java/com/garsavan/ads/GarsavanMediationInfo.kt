package com.garsavan.ads

/** The mediation SDK the ads run through and its app/SDK [key]. */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extraInformation: Map<String, String> = emptyMap(),
) {
    enum class GarsavanMediationType(val mediatorName: String) {
        MAX("max"),
        LevelPlay("levelplay"),
    }
}
