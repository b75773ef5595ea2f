package com.dordator.americandogs.features.puppia

// Maps a lazy list index to the content type of the item at that position.
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * The index must be inside items; items with equal content types can reuse each other's
     * layouts.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
