package com.dordator.americandogs.features.community

// What a safety action applies to: a post or a user.
private sealed interface SafetyTarget {
    /**
     * A post is identified by its alert id.
     */
    data class Post(val alertId: String) : SafetyTarget
    /**
     * Carries the name alongside the user id.
     */
    data class User(val userId: String, val name: String) : SafetyTarget
}
