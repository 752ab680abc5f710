package com.altatix.client.response

/** One line edit of a diff: 1-based starts and line counts on the base (HEAD) and head (disk) side. */
data class LineEditResponse(
    val baseStart: Int,
    val baseLines: Int,
    val headStart: Int,
    val headLines: Int,
)
