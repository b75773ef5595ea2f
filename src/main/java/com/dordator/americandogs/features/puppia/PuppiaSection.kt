package com.dordator.americandogs.features.puppia

// Sections of the puppia screen, each with the string key of its title.
internal enum class PuppiaSection(val titleKey: String) {
    /**
     * Order of entries is declaration order, so ordinal and entries iteration follow it.
     */
    Showcase("puppia.showcase"),
    Gear("puppia.gear"),
    Activate("hub.activate.title"),
    Pendant("hub.pendant.title"),
    Found("hub.found.title"),
}
