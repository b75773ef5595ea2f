package com.dordator.americandogs.features.community

import com.dordator.americandogs.core.net.LostDogAlert

private class LostDogsListKeyLambda(
    private val key: Function1<LostDogAlert, Any>,
    private val items: List<LostDogAlert>,
) : Function1<Int, Any> {
    /**
     * Maps a list position to a stable key, so an index beyond the list throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
