package com.altatix.staticanalysis.pattern

/** A check that flags every changed line [pattern] finds, in files with one of [extensions] (all files when empty). */
data class PatternRule(
    val id: String,
    val title: String,
    val severity: String,
    val pattern: Regex,
    val message: String,
    val extensions: Set<String> = emptySet(),
    /** Test files are passed over only when this is true. */
    val skipTests: Boolean = false,
)
