package com.dordator.americandogs.core.ui

import com.dordator.americandogs.core.Constants
import com.dordator.americandogs.core.Graph
import com.dordator.americandogs.core.net.MannerScoreRules
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.util.reflect.typeInfoImpl
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Fetch-once cache of the server's manner-score criteria.
 */
object MannerRulesCache {
    var rules: MannerScoreRules? = null
        private set

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun load(): MannerScoreRules {
        // A cached value returns at once; concurrent first calls may each fetch, and the last to
        // finish wins.
        rules?.let { return it }
        val api = Graph.api
        val builder = HttpRequestBuilder().apply {
            url("${Constants.API_BASE_URL}/community/manner-score/rules")
            val bearer = api.bearer
            if (bearer != null) {
                // Without a bearer the request goes out unauthenticated rather than failing.
                header(HttpHeaders.Authorization, "Bearer $bearer")
            }
            method = HttpMethod.Get
        }
        val response = HttpStatement(builder, api.http).execute()
        val type = typeOf<MannerScoreRules>()
        // The body is read as nullable, so a null payload fails at the cast below and leaves the
        // cache empty.
        val body = response.call.bodyNullable(typeInfoImpl(type.javaType, MannerScoreRules::class, type))
        // Only a successful cast is stored, so a failed load is retried on the next call.
        return (body as MannerScoreRules).also { rules = it }
    }
}
