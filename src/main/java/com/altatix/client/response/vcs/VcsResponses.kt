/*
 * Response shapes the client receives: status, action results, per-file diffs, log pages, commit
 * details, branches, outgoing commits, conflicts with their sides and segments, assist replies and
 * check reports. They are plain data classes with no behaviour of their own. Most optional fields
 * default to null, empty or zero, so an outside-repository status needs only isRepository.
 */
package com.altatix.client.response.vcs

import com.altatix.client.response.LineEditResponse

/** The repository's state as the client shows it. [isRepository] is false outside any repository. */
data class VcsStatusResponse(
    val isRepository: Boolean,
    /** The registered subfolder the repository was opened at, "" for the open folder itself. */
    val repository: String = "",
    val branch: String? = null,
    val head: VcsCommitLineResponse? = null,
    val state: String = "normal",
    val operation: String? = null,
    val conflicting: List<VcsConflictFileResponse> = emptyList(),
    val changes: List<VcsFileResponse> = emptyList(),
    val unversioned: List<VcsFileResponse> = emptyList(),
    val upstream: String? = null,
    val remote: String? = null,
    val ahead: Int = 0,
    val behind: Int = 0,
    val user: String? = null,
    val commitBlocked: String? = null,
    val mergeMessage: String? = null,
    val stateHash: String = "",
)

/**
 * message is the line shown to the user and status is the state after the action; the tests read
 * both after resolveConflict, for example "Resolved c.txt · 2 left".
 */
data class VcsResultResponse(
    val message: String,
    val status: VcsStatusResponse,
    val hash: String? = null,
    val pushError: String? = null,
)

/**
 * base and head are whole file texts. formatDiff reads lines from them at the edits' positions and
 * returns null when binary or tooLarge is set.
 */
data class VcsDiffResponse(
    val path: String,
    val status: String,
    val base: String?,
    val head: String?,
    val edits: List<LineEditResponse>,
    val binary: Boolean = false,
    val tooLarge: Boolean = false,
)

/** A changed file; the line counts are null where none were read. */
data class VcsFileResponse(
    val path: String,
    val status: String,
    val added: Int? = null,
    val removed: Int? = null,
)

/**
 * The tests see reasons such as "both-modified" and "deleted-by-us".
 */
data class VcsConflictFileResponse(val path: String, val reason: String)

data class VcsCommitLineResponse(
    val hash: String,
    val shortHash: String,
    val subject: String,
    val body: String,
    val author: String,
    val time: Long,
    val pushed: Boolean,
    val paths: List<String>,
)

data class VcsBranchesResponse(
    val current: String?,
    val local: List<VcsBranchResponse>,
    val remote: List<VcsBranchResponse>,
)

data class VcsBranchResponse(
    val name: String,
    val remote: Boolean,
    val current: Boolean,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    val subject: String,
    val time: Long,
)

data class VcsLogResponse(
    val commits: List<VcsLogCommitResponse>,
    val hasMore: Boolean,
    /** No text or author filter: the page can be drawn as a graph. */
    val graph: Boolean,
    val head: String?,
)

data class VcsLogCommitResponse(
    val hash: String,
    val shortHash: String,
    val parents: List<String>,
    val subject: String,
    val author: String,
    val email: String,
    val time: Long,
    val refs: List<VcsRefResponse>,
)

data class VcsRefResponse(val name: String, val kind: String, val current: Boolean = false)

data class VcsCommitDetailResponse(
    val hash: String,
    val shortHash: String,
    val parents: List<String>,
    val subject: String,
    val body: String,
    val author: String,
    val email: String,
    val authorTime: Long,
    val committer: String,
    val commitTime: Long,
    val files: List<VcsFileResponse>,
)

data class VcsOutgoingResponse(
    val branch: String?,
    val remoteBranch: String?,
    val via: String?,
    val commits: List<VcsCommitLineResponse>,
    val behind: Int,
    val blocker: String?,
)

/**
 * For a binary file, segments is empty and binary is true, as ConflictTest expects.
 */
data class VcsConflictResponse(
    val path: String,
    val reason: String,
    val ours: VcsSideResponse,
    val theirs: VcsSideResponse,
    val segments: List<VcsSegmentResponse>,
    val binary: Boolean,
)

/**
 * label names the side, such as a branch; deleted is true when that side removed the file.
 */
data class VcsSideResponse(
    val label: String,
    val commit: String?,
    val commits: List<VcsCommitLineResponse>,
    val deleted: Boolean = false,
)

/**
 * A "same" segment sets only text. A "conflict" segment sets ours, theirs and base and a 0-based
 * conflictId; where the sides differ only in whitespace, resolution is "whitespace" and text is
 * taken from ours.
 */
data class VcsSegmentResponse(
    val kind: String,
    val text: String? = null,
    val ours: String? = null,
    val theirs: String? = null,
    val base: String? = null,
    val conflictId: Int? = null,
    val resolution: String? = null,
)

/**
 * style holds the described commit style, which AssistTest compares with CommitStyle.describe().
 */
data class VcsMessageResponse(val text: String, val style: String)

data class VcsProposalResponse(val text: String, val why: String = "")

/**
 * skipped holds one line for each check that could not run, in the form AnalysisClient writes to
 * its failed list.
 */
data class VcsChecksResponse(val checks: List<VcsCheckResponse>, val skipped: List<String>)

/**
 * The same fields as a Finding.
 */
data class VcsCheckResponse(
    val file: String,
    val line: Int,
    val rule: String,
    val title: String,
    val message: String,
    val severity: String,
)
