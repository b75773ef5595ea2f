package com.dordator.americandogs.core.net

import com.dordator.americandogs.core.Constants

// Blank values become null; relative paths are prefixed with the API host.
internal fun absolute(raw: String?): String? = raw?.ifBlank { null }?.let {
    // Any value beginning with "http" passes through unchanged, which includes "https"; other
    // values are appended directly, so they need a leading slash.
    if (it.startsWith("http")) it else "${Constants.API_BASE_URL}$it"
}
