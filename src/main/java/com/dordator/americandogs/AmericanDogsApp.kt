/*
 * Builds the shared Graph once at process start, before any activity reads its members.
 */
package com.dordator.americandogs

import android.app.Application
import com.dordator.americandogs.core.Graph

class AmericanDogsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)   // creates ApiClient / SessionStore / AuthRepository
    }
}
