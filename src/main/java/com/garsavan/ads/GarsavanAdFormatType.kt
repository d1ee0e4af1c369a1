package com.garsavan.ads

/**
 * The ad formats; [name] is also the format label in events.
 */
enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
