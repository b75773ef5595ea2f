package com.dordator.americandogs.core.net

// Known mood labels for a dog on a walk.
object WalkMoods {
    /**
     * Labels are plain strings kept in this fixed order.
     */
    val all = listOf("Energetic", "Happy", "Calm", "Tired")
}
