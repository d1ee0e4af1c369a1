package com.garsavan

/** The smart-floor state of this user. */
data class GarsavanSmartFloors(val userGroup: GarsavanUserGroup)
