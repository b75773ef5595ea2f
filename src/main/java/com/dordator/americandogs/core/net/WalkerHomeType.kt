package com.dordator.americandogs.core.net

// Walker home types with their API values; unknown values map to UNSPECIFIED.
enum class WalkerHomeType(val apiValue: String) {
    UNSPECIFIED("Unspecified"),
    APARTMENT("Apartment"),
    CONDO("Condo"),
    TOWNHOUSE("Townhouse"),
    HOUSE("House"),
    FARM("Farm"),
    OTHER("Other");

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unmatched strings give UNSPECIFIED.
         */
        fun from(v: String?): WalkerHomeType =
            entries.firstOrNull { it.apiValue == v } ?: UNSPECIFIED
    }
}
