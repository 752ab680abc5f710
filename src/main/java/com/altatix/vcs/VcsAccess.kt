package com.altatix.vcs

/** Credentials for one remote: where to reach it, who signs in, and where they came from. */
data class VcsAccess(
    val url: String,
    val username: String,
    val password: String,
    val source: String,
)
