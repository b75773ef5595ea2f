package com.dordator.americandogs.core.ui

import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.MannerScoreRules

/**
 * Fetch-once cache of the server's manner-score criteria.
 */
object MannerRulesCache {
    var rules: MannerScoreRules? = null
        private set

    suspend fun load(): MannerScoreRules {
        // A cached value returns at once; concurrent first calls may each fetch, and the last to
        // finish wins.
        rules?.let { return it }
        // A null payload fails in get() and leaves the cache empty. Only a successful read is
        // stored, so a failed load is retried on the next call.
        return Graph.api.get<MannerScoreRules>("/community/manner-score/rules").also { rules = it }
    }
}
