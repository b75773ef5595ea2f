package com.dordator.americandogs.features.community

import com.dordator.americandogs.core.net.LostDogAlert

/**
 * Turns the item-based content type function into the index-based form the lazy list expects.
 */
private class LostDogsListContentTypeLambda(
    private val contentType: Function1<LostDogAlert, Any?>,
    private val items: List<LostDogAlert>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The index must lie within items.
        return contentType.invoke(items[index])
    }
}
