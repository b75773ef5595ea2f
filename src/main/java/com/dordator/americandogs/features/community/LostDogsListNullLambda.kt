package com.dordator.americandogs.features.community

import com.dordator.americandogs.core.net.LostDogAlert

// Default content type for list items: none.
private object LostDogsListNullLambda : Function1<LostDogAlert, Void?> {
    /**
     * Every row gets the same content type, so rows can be reused for one another.
     */
    override fun invoke(it: LostDogAlert): Void? {
        return null
    }
}
