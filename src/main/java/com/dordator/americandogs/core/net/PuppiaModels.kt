package com.dordator.americandogs.core.net

// Blank values become null; relative paths are prefixed with the API host.
internal fun absolute(raw: String?): String? = raw?.ifBlank { null }?.let {
    // Any value beginning with "http" passes through unchanged, which includes "https"; other
    // values are appended directly, so they need a leading slash.
    if (it.startsWith("http")) it else "https://api.service-host.example$it"
}
