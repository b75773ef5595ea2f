package com.dordator.americandogs.features.puppia

// Maps a lazy list index to the key of the item at that position.
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The index must be inside items, and key must return a distinct value for each item.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
