package com.dordator.americandogs.core

object Constants {
    /**
     * Base URL for API requests. The system property `americandogs.api` points it elsewhere (a
     * test server on this machine); without it the production host is used.
     */
    val API_BASE_URL: String = System.getProperty("americandogs.api") ?: "https://api.sample-service.example"
}
