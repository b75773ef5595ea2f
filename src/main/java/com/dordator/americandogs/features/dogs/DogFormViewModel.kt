package com.dordator.americandogs.features.dogs

// Formats whole numbers without a trailing ".0".
private fun fmtNum(d: Double): String {
    // toLong truncates, so 3.0 gives "3" and 2.5 gives "2.5".
    val l = d.toLong()
    return if (d == l.toDouble()) l.toString() else d.toString()
}
