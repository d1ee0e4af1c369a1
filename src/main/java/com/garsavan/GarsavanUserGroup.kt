package com.garsavan

/** The user's group in the smart-floor experiment. */
enum class GarsavanUserGroup { HOLDOUT, TRIAL }
