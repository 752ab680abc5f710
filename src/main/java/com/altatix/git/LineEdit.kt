package com.altatix.git

/** One line edit between a base and a head text; starts are 1-based. */
data class LineEdit(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
