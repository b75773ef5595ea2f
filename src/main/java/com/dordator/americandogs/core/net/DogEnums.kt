package com.dordator.americandogs.core.net

/**
 * Values are plain strings, so a misspelling still compiles; each list keeps its written order.
 */
object DogEnums {
    /** Ðàçìåð ñîáàêè. */
    val sizes = listOf("SmallMixed", "MediumMixed", "LargeMixed")

    /** Ïîë. */
    val sexes = listOf("Male", "Female")

    /** Óðîâåíü àêòèâíîñòè. */
    val activities = listOf("Low", "Medium", "High")
}
