/*
 * Request bodies for the version-control calls: log paging and filters, a commit with amend, push
 * and left-out line edits, branch creation, a conflict proposal, and a conflict resolution.
 */
package com.altatix.client.request.vcs

import com.altatix.client.response.LineEditResponse

/**
 * limit and offset page the log, 100 commits from the newest by default; empty text means no text
 * filter.
 */
data class VcsLogRequest(
    val limit: Int = 100,
    val offset: Int = 0,
    val text: String = "",
    val regex: Boolean = false,
    val matchCase: Boolean = false,
    val author: String? = null,
    /** Epoch millis; older commits are left out. */
    val since: Long? = null,
    val paths: List<String> = emptyList(),
    val branch: String? = null,
)

data class VcsCommitRequest(
    val paths: List<String>,
    val message: String,
    val amend: Boolean = false,
    val push: Boolean = false,
    /** Folder path to the line edits of that file left out of the commit. */
    val leftOut: Map<String, List<LineEditResponse>> = emptyMap(),
)

data class VcsBranchRequest(val name: String, val from: String? = null, val checkout: Boolean = false)

data class VcsProposalRequest(val path: String, val index: Int)

/**
 * The tests expect exactly one of text and side; both or neither is refused with RESOLVE_HOW, and
 * text with conflict markers with RESOLVE_MARKERS.
 */
data class VcsResolveRequest(val path: String, val text: String? = null, val side: String? = null)
