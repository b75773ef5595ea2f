package com.dordator.americandogs.features.dogs

// Formats whole numbers without a trailing ".0".
internal fun Double.fmtNum(): String {
    // toLong truncates, so 3.0 gives "3" and 2.5 gives "2.5".
    val l = toLong()
    return if (this == l.toDouble()) l.toString() else toString()
}
