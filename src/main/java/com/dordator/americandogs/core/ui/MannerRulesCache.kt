package com.dordator.americandogs.core.ui

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.MannerScoreRules
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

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
        val api = Graph.api
        // A null payload fails in body() and leaves the cache empty. Only a successful read is
        // stored, so a failed load is retried on the next call.
        return api.http.get("${Constants.API_BASE_URL}/community/manner-score/rules") {
            val bearer = api.bearer
            if (bearer != null) {
                // Without a bearer the request goes out unauthenticated rather than failing.
                header(HttpHeaders.Authorization, "Bearer $bearer")
            }
        }.body<MannerScoreRules>().also { rules = it }
    }
}
