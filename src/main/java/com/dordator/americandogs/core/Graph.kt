/*
 * Holds the app-wide network client, token store and auth repository, which init builds once and
 * outside code can read but not reassign.
 */
package com.dordator.americandogs.core

import android.content.Context
import com.dordator.americandogs.core.auth.AuthRepository
import com.dordator.americandogs.core.auth.SessionStore
import com.dordator.americandogs.core.net.ApiClient

/**
 * Tiny manual dependency container (no Hilt).
 * Initialized in [AmericanDogsApp.onCreate].
 */
object Graph {
    /**
     * Reading any of these before init runs throws UninitializedPropertyAccessException.
     */
    lateinit var api: ApiClient
        private set
    lateinit var session: SessionStore
        private set
    lateinit var auth: AuthRepository
        private set
    lateinit var appContext: Context
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        api = ApiClient()
        session = SessionStore(appContext)
        auth = AuthRepository(api, session)
    }
}
