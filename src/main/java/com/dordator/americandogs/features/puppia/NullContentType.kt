package com.dordator.americandogs.features.puppia

// Default content type for lazy list items: every item has none.
private class NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items in one shared type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
