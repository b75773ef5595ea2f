package com.dordator.americandogs.features.market

import com.dordator.americandogs.core.net.Walker

/**
 * Process-wide holder for the walker chosen in the market, which the booking screen opens on.
 */
object MarketStore {
    var selected: Walker? = null
}
