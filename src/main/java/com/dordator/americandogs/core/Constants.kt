package com.dordator.americandogs.core

object Constants {
    /**
     * Base URL for API requests.
     */
    const val API_BASE_URL = "https://api.sample-service.example"
}
