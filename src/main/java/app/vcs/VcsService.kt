package app.vcs

import com.altatix.client.Json
import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.client.response.vcs.VcsBranchesResponse
import com.altatix.client.response.vcs.VcsChecksResponse
import com.altatix.client.response.vcs.VcsCommitDetailResponse
import com.altatix.client.response.vcs.VcsConflictResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.client.response.vcs.VcsLogResponse
import com.altatix.client.response.vcs.VcsMessageResponse
import com.altatix.client.response.vcs.VcsOutgoingResponse
import com.altatix.client.response.vcs.VcsProposalResponse
import com.altatix.client.response.vcs.VcsResultResponse
import com.altatix.client.response.vcs.VcsSideResponse
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import com.altatix.git.LineEdit
import com.altatix.vcs.CommitStyle
import com.altatix.vcs.VcsRepository
import com.altatix.vcs.VcsSync
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.jgit.api.CheckoutCommand
import org.eclipse.jgit.diff.RawText

/**
 * Version control for the open workspace: commit, branch, pull, push, and resolve.
 *
 * Every operation opens the Git repository of the workspace through [VcsRepository.open].
 */
class VcsService(
    private val workspacePath: () -> Path?,
    private val changeWriter: ChangeSetWriter,
    private val aiClient: AiClient,
    private val configProvider: VcsAccessProvider = VcsAccessProvider.Default,
    private val checksRunner: DiffChecker = DiffChecker(),
    private val registry: WorkspaceRegistry = WorkspaceRegistry(),
    private val onChanged: () -> Unit = {},
) {
    /** Serializes the operations that change the repository so two cannot interleave. */
    private val repositoryLock = Mutex()

    suspend fun getStatus(): VcsStatusResponse {
        // No workspace or no repository gives a "not a repository" status rather than an error.
        // The read takes no lock.
        val folder = workspacePath() ?: return VcsStatusResponse(false)
        return runInterruptible(Dispatchers.IO) {
            val repoName = findRepositoryName(folder)
            VcsRepository.open(folder, repoName)?.use { it.status().copy(repository = repoName) }
        } ?: VcsStatusResponse(false)
    }

    /** The diff of one file. Read only. */
    suspend fun getDiff(path: String): VcsDiffResponse = runOnRepository { it.diff(path) }

    suspend fun initWorkspace(): VcsResultResponse = repositoryLock.withLock {
        val folder = workspacePath() ?: throw GitException("NO_WORKSPACE", "Open a folder first.")
        runInterruptible(Dispatchers.IO) {
            val created = try {
                // created is false when the folder is already inside a repository.
                RepositoryInit.create(folder)
            } catch (e: Exception) {
                // The cause goes to stderr only; the caller sees a generic 500.
                System.err.println(
                    "Git init: could not make $folder a repository: ${e::class.simpleName}: ${e.message}",
                )
                throw GitException(
                    "INIT_FAILED",
                    "Could not make this folder a Git repository. Check that it can be written to.",
                    500,
                )
            }
            // Registration comes before the name lookup so that the lookup can find the new
            // folder.
            registry.register(folder)
            val repoName = findRepositoryName(folder)
            val status = openRepository(folder).use { it.status().copy(repository = repoName) }
            // The "main" fallback only shapes the message when the status has no branch.
            val message = if (created) {
                "Made this folder a Git repository on ${status.branch ?: "main"}"
            } else {
                "This folder is already in a Git repository"
            }
            VcsResultResponse(message, status)
        }
    }

    suspend fun commit(request: VcsCommitRequest): VcsResultResponse =
        runLocked { repository ->
            val leftOut = request.leftOut.mapValues { (_, changes) ->
                changes.map { LineEdit(it.baseStart, it.baseLines, it.headStart, it.headLines) }
            }
            val hash = repository.commit(request.paths, request.message, request.amend, leftOut)
            // lineSequence yields one empty line even for a blank message, so first() never
            // throws.
            val subject = request.message.trim().lineSequence().first()
            // This builds, for example, "Committed 1a2b3c4d “Fix parser”".
            val summary = (if (request.amend) "Amended" else "Committed") + " " + hash.take(8) +
                " \u201c" + subject + "\u201d"
            if (!request.push) {
                VcsResultResponse(summary, repository.status(), hash)
            } else {
                // The commit already exists at this point, so a failed push does not fail the
                // call. A push failure that is not a GitException is reported as "Not pushed.".
                val pushed = runCatching { VcsSync(repository, configProvider).push() }
                val message = pushed.map { "$summary \u00b7 $it" }.getOrDefault(summary)
                val status = repository.status()
                // This is null when the push succeeded.
                val pushError = pushed.exceptionOrNull()?.let { (it as? GitException)?.message ?: "Not pushed." }
                VcsResultResponse(message, status, hash, pushError)
            }
        }

    suspend fun undoCommit(hash: String): VcsResultResponse =
        runLocked { repository ->
            repository.undoCommit(hash)
            VcsResultResponse(
                "Undid ${hash.take(8)}: its changes are back in the working copy",
                repository.status(),
            )
        }

    /**
     * Puts [paths] back as HEAD has them. Added files are only dropped from the index and stay on
     * disk.
     */
    suspend fun rollback(paths: List<String>): VcsResultResponse = repositoryLock.withLock {
        val folder = workspacePath() ?: throw GitException("NO_WORKSPACE", "Open a folder first.")
        // The destructured names follow the Triple order: the text changes to write, then the
        // paths restored directly from HEAD, then the added paths that were only unstaged.
        val (conflicts, restored, unstagedOnly) = runInterruptible(Dispatchers.IO) {
            openRepository(folder).use { repository ->
                val changed = repository.status(0).changes.associateBy { it.path }
                // Paths are deduplicated. Any path that does not differ from HEAD is dropped
                // silently.
                val files = paths.distinct().mapNotNull { changed[it] }
                if (files.isEmpty()) {
                    // 409 is returned when nothing chosen differs from HEAD.
                    throw GitException("ROLLBACK_NOTHING", "None of those files differ from HEAD.", 409)
                }
                // The index is reset for every chosen file first. Added files get nothing more, so
                // they leave the index but stay on disk.
                repository.unstage(files.map { it.path })
                val added = files.filter { it.status == "added" }.map { it.path }
                // Files whose HEAD text can be read are written back as changes; the rest are restored directly.
                val (readable, unreadable) = files.filter { it.status != "added" }.partition { file ->
                    runCatching {
                        // This is only a probe; the text is read again below. A file whose HEAD
                        // text throws is restored straight from HEAD.
                        repository.headText(file.path)
                        true
                    }.getOrDefault(false)
                }
                val changes = readable.map {
                    FileChange(it.path, readTextFile(folder, it.path), repository.headText(it.path))
                }
                val restoredPaths = unreadable.map { it.path }
                repository.checkoutPaths(restoredPaths)
                Triple(changes, restoredPaths, added)
            }
        }
        // The write happens after the repository is closed. A file edited since it was read leaves
        // the write incomplete, and that is reported as ROLLBACK_RACE.
        if (conflicts.isNotEmpty()) {
            val writeResult = changeWriter.write(conflicts, Author.USER)
            if (!writeResult.complete) {
                throw GitException(
                    "ROLLBACK_RACE",
                    (writeResult.conflicts.map { it.path } + writeResult.untouched).joinToString() +
                        " changed while rolling back. Look at it and try again.",
                    409,
                )
            }
        }
        val rolled = conflicts.size + restored.size
        val parts = listOfNotNull(
            if (rolled > 0) "Rolled back $rolled file" + (if (rolled == 1) "" else "s") else null,
            if (unstagedOnly.isNotEmpty()) {
                "${unstagedOnly.joinToString()} stay${if (unstagedOnly.size == 1) "s" else ""} on disk, no longer added"
            } else null,
        )
        // The files list is never empty here, so at least one part is present and the message is
        // never blank.
        val message = parts.joinToString(" \u00b7 ")
        // getStatus takes no lock, so calling it here under repositoryLock cannot deadlock. The
        // Mutex is not reentrant, so runLocked would suspend forever at this point.
        VcsResultResponse(message, getStatus())
    }

    suspend fun getLog(request: VcsLogRequest): VcsLogResponse =
        runOnRepository { GitLogReader(it).log(request) }

    /** One commit in detail. */
    suspend fun getCommitDetail(hash: String): VcsCommitDetailResponse =
        runOnRepository { GitLogReader(it).commitDetail(hash) }

    suspend fun getBranches(): VcsBranchesResponse = runOnRepository { it.branches() }

    suspend fun checkout(name: String): VcsResultResponse =
        runLocked { repository ->
            repository.checkoutBranch(name)
            // With a detached HEAD, the requested name is shown instead.
            VcsResultResponse("Checked out ${repository.currentBranch ?: name}", repository.status())
        }

    /**
     * Checks out [name] and answers the branch then current. When the branch is not found, pulls
     * once and tries again; `null` when it is still not there or the pull fails.
     */
    suspend fun findCurrentBranch(name: String): String? {
        return try {
            checkoutAndRead(name)
        } catch (e: GitException) {
            // Only a missing branch earns a pull and a retry. Every other checkout failure is
            // rethrown unchanged.
            if (e.operation != "NO_BRANCH") throw e
            try {
                // The lock is not held between the failed checkout and this pull, because each
                // call locks on its own. A GitException from the pull answers null; other
                // exceptions propagate.
                pull()
            } catch (pullError: GitException) {
                return null
            }
            try {
                checkoutAndRead(name)
            } catch (retryError: GitException) {
                if (retryError.operation != "NO_BRANCH") throw retryError
                null
            }
        }
    }

    suspend fun createBranch(request: VcsBranchRequest): VcsResultResponse =
        runLocked { repository ->
            repository.createBranch(request.name, request.from, request.checkout)
            // Only the message trims the name; createBranch receives it as sent.
            VcsResultResponse(
                if (request.checkout) {
                    "Made and checked out ${request.name.trim()}"
                } else {
                    "Made ${request.name.trim()}"
                },
                repository.status(),
            )
        }

    suspend fun addRemote(name: String, url: String): VcsResultResponse =
        runLocked { repository ->
            repository.addRemote(name, url)
            VcsResultResponse("Added remote ${name.trim()}: push to send this branch there", repository.status())
        }

    /** Pulls the current branch. */
    suspend fun pull(): VcsResultResponse = runLocked { repository ->
        val message = VcsSync(repository, configProvider).pull(null)
        // This runs only after a successful pull, because an exception skips it.
        onChanged()
        VcsResultResponse(message, repository.status())
    }

    /** Pulls the current branch; [useRebase] is handed on to [VcsSync]. */
    suspend fun pullBranch(useRebase: Boolean?): VcsResultResponse =
        runLocked { repository ->
            val message = VcsSync(repository, configProvider).pull(useRebase)
            onChanged()
            VcsResultResponse(message, repository.status())
        }

    /** Pushes the current branch to its configured target. */
    suspend fun push(): VcsResultResponse = runLocked { repository ->
        val message = VcsSync(repository, configProvider).push()
        onChanged()
        VcsResultResponse(message, repository.status())
    }

    /** The current branch's commits that the push target does not have yet. Read only. */
    suspend fun getOutgoing(): VcsOutgoingResponse = runOnRepository { repository ->
        val target = VcsSync(repository, configProvider).resolveTarget()
        val status = repository.status(0)
        val branch = repository.currentBranch
        val remoteBranch = target?.let { "${it.remote}/${it.remoteBranch}" }
        val via = target?.via
        val commits = repository.outgoingCommits()
        val behind = status.behind
        // The order matters: a detached HEAD is reported before a missing remote, and both before
        // being behind.
        val blocker = when {
            repository.currentBranch == null -> "HEAD is detached: there is no branch to push."
            target == null -> "This repository has no remote."
            // With a behind of 1, this reads "origin/main has 1 commit this branch lacks…".
            status.behind > 0 -> "${status.upstream} has ${status.behind} commit" +
                (if (status.behind == 1) "" else "s") +
                " this branch lacks. Pull first; the app never forces a push."
            else -> null
        }
        VcsOutgoingResponse(branch, remoteBranch, via, commits, behind, blocker)
    }

    /** Abandons the in-progress merge or rebase and puts every file back as HEAD has it. */
    suspend fun abortMerge(): VcsResultResponse = runLocked { repository ->
        repository.abortOperation()
        VcsResultResponse("Aborted; the files are back as HEAD has them", repository.status())
    }

    /** Finishes the operation in progress once its conflicts are settled. */
    suspend fun completeMerge(): VcsResultResponse = runLocked { repository ->
        VcsResultResponse(repository.continueRebase(), repository.status())
    }

    // ----- Conflict resolution -----------------------------------------------------------------

    /** The parsed conflict of one path. Read only. */
    suspend fun getConflicts(path: String): VcsConflictResponse =
        runOnRepository { ConflictInspector(it).conflictFor(path) }

    /**
     * Accepts [VcsResolveRequest.text] or one whole side for [VcsResolveRequest.path], then marks
     * the file resolved. Text is written through [ChangeSetWriter] as a user change; a binary side
     * is checked out from its stage instead.
     */
    suspend fun resolveConflict(request: VcsResolveRequest): VcsResultResponse = repositoryLock.withLock {
        val folder = workspacePath() ?: throw GitException("NO_WORKSPACE", "Open a folder first.")
        val path = request.path
        // Exactly one of text and side must be present. Equal null-ness means both are given or
        // both are missing, and either case is refused.
        if ((request.text == null) == (request.side == null)) {
            throw GitException("RESOLVE_HOW", "Send the merged text or a side, not both.")
        }
        request.text?.let { text ->
            if (text.lineSequence().any { conflictMarker.matches(it) }) {
                throw GitException(
                    "RESOLVE_MARKERS",
                    "The result still has conflict markers. Settle every conflict first.",
                )
            }
        }
        val change = runInterruptible(Dispatchers.IO) {
            openRepository(folder).use { repository ->
                val (_, ours, theirs) = repository.conflictStages(path)
                // The base stage is ignored. A path is conflicted only while it has an ours or a
                // theirs stage.
                if (ours == null && theirs == null) {
                    throw GitException("NOT_CONFLICTED", "$path has no conflict to resolve.", 404)
                }
                val text = if (request.text != null) {
                    request.text
                } else {
                    val bytes = when (request.side) {
                        "ours" -> ours
                        "theirs" -> theirs
                        else -> throw GitException("RESOLVE_SIDE", "A side is `ours` or `theirs`.")
                    }
                    if (bytes != null && RawText.isBinary(bytes)) {
                        repository.git.checkout()
                            .setStage(
                                if (request.side == "ours") CheckoutCommand.Stage.OURS else CheckoutCommand.Stage.THEIRS,
                            )
                            .addPath(repository.toRepoPath(path))
                            .call()
                        // A binary side is checked out from its index stage instead of being
                        // written as text. The null skips the write below, but the file is still
                        // marked resolved.
                        return@use null
                    }
                    // A side without the file gives null as the new text.
                    bytes?.let { String(it, Charsets.UTF_8) }
                }
                FileChange(path, readTextFile(folder, path), text)
            }
        }
        // Nothing to write when the file already has this text.
        if (change != null && change.expected != change.next) {
            val writeResult = changeWriter.write(listOf(change), Author.USER)
            if (!writeResult.complete) {
                throw GitException(
                    "RESOLVE_RACE",
                    "$path changed while resolving. Look at it and try again.",
                    409,
                )
            }
        }
        // The repository is opened again because the first handle was closed before the write.
        // Marking the file resolved has to come after the file holds the result.
        runInterruptible(Dispatchers.IO) {
            openRepository(folder).use { repository ->
                repository.stagePath(path)
                val status = repository.status()
                val left = status.conflicting.size
                VcsResultResponse(
                    if (left == 0) {
                        "Resolved $path \u00b7 every conflict is settled"
                    } else {
                        "Resolved $path \u00b7 $left left"
                    },
                    status,
                )
            }
        }
    }

    // ----- AI assists --------------------------------------------------------------------------

    /**
     * A commit message in the style of the repository's recent ones, from the diffs of [paths].
     * Nothing is written anywhere; the message is only handed back.
     */
    suspend fun generateCommitMessage(paths: List<String>): VcsMessageResponse {
        requireAiEnabled()
        if (paths.isEmpty()) {
            throw GitException("COMMIT_NOTHING", "Check at least one file first.")
        }
        val (style, diffs) = runOnRepository { repository ->
            val style = CommitStyle.fromExamples(repository.recentMessages())
            style to DiffSummarizer.summarize(paths.map { repository.diff(it) })
        }

        // This strips a surrounding ``` fence from the reply.
        val text = requestCommitMessage("commit-message", PromptTemplates.commitPrompt(style), diffs)
            .trim()
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
        if (text.isBlank()) {
            throw GitException(
                "MESSAGE_EMPTY",
                "The model wrote no message. Try again, or write it yourself.",
                502,
            )
        }
        return VcsMessageResponse(text, style.describe())
    }

    /** Runs [DiffChecker] over the diffs of [paths] and the sizes of those files on disk. */
    suspend fun runChecks(paths: List<String>): VcsChecksResponse {
        val folder = workspacePath() ?: throw GitException("NO_WORKSPACE", "Open a folder first.")
        val (diffs, sizes) = runOnRepository { repository ->
            // Files whose diff cannot be read are left out.
            val diffs = paths.distinct().mapNotNull { path -> runCatching { repository.diff(path) }.getOrNull() }
            diffs to diffs.associate { diff ->
                diff.path to runCatching { Files.size(folder.resolve(diff.path)) }.getOrDefault(0L)
            }
        }
        return checksRunner.runChecks(diffs, sizes)
    }

    /**
     * Proposes a resolution for one conflict. The model gets the three sides, the commits each
     * side brought, and the text around the conflict. A reply that still contains conflict
     * markers is rejected.
     */
    suspend fun proposeResolution(request: VcsProposalRequest): VcsProposalResponse {
        requireAiEnabled()
        // No lock is held here, so the conflict can be settled between this read and the reply.
        val conflicts = getConflicts(request.path)
        val segments = conflicts.segments
        // This matches on the segment's own index, not on its position in the list.
        val position = segments.indexOfFirst { it.kind == "conflict" && it.conflictId == request.index }
        if (position < 0) {
            throw GitException(
                "NO_CONFLICT",
                "That conflict is not in ${request.path} any more. Refresh.",
                404,
            )
        }
        val segment = segments[position]
        // Only the unchanged text right before and after the conflict is sent.
        val around = listOfNotNull(segments.getOrNull(position - 1), segments.getOrNull(position + 1))
            .filter { it.kind == "same" }
        // The cap is 120,000 characters over both neighbours together. Neighbours of 70,000 and
        // 60,000 (130,000) send the conflict alone.
        val context = if (around.sumOf { it.text?.length ?: 0 } > 120_000) {
            "(The file around the conflict is too large to show; only the conflict is.)"
        } else {
            // More than three segments means the file holds parts beyond the conflict and its two
            // neighbours, and those are left out.
            val note = if (segments.size > 3) " (other parts of the file are not shown)" else ""
            // A neighbour that is not "same", such as an adjacent conflict, contributes an empty
            // string.
            val before = segments.getOrNull(position - 1)?.takeIf { it.kind == "same" }?.text ?: ""
            val after = segments.getOrNull(position + 1)?.takeIf { it.kind == "same" }?.text ?: ""
            "File around the conflict, ⟪CONFLICT⟫ marks where it is${note}:\n${before}⟪CONFLICT⟫\n${after}"
        }

        val prompt = buildString {
            appendLine("File: ${request.path}")
            appendLine(describeSide("Ours", conflicts.ours))
            appendLine(describeSide("Theirs", conflicts.theirs))
            appendLine()
            // A null base means both sides added these lines.
            appendLine("Base (where both started):\n${segment.base ?: "(nothing: both sides added these lines)"}")
            appendLine("Ours:\n${segment.ours}")
            appendLine("Theirs:\n${segment.theirs}")
            appendLine(context)
        }

        val reply = requestMergeText("merge-conflict", PromptTemplates.MergePrompt, prompt)
        val proposal = runCatching {
            // This keeps only the span from the first '{' to the last '}', which drops any prose
            // or fences around the JSON. With no brace, the substring throws, and that becomes
            // PROPOSAL_UNREADABLE.
            val json = reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1)
            Json.mapper.readValue(json, VcsProposalResponse::class.java)
        }.getOrNull()
            ?: throw GitException(
                "PROPOSAL_UNREADABLE",
                "The model's answer could not be read. Try again.",
                502,
            )
        if (proposal.text.lineSequence().any { conflictMarker.matches(it) }) {
            throw GitException(
                "PROPOSAL_MARKERS",
                "The model left conflict markers in its answer. Try again.",
                502,
            )
        }
        // A trailing newline is added to non-empty text, so "a\nb" becomes "a\nb\n". An empty
        // proposal stays empty.
        val text = if (proposal.text.isNotEmpty() && !proposal.text.endsWith("\n")) {
            proposal.text + "\n"
        } else {
            proposal.text
        }
        return proposal.copy(text = text)
    }

    /** An assist is only offered while a model is configured. */
    private fun requireAiEnabled() {
        if (!aiClient.config().available) {
            throw GitException("AI_OFF", "AI is off. Choose a model provider in Settings.")
        }
    }

    /** Asks the model for a commit message and hands back its reply. */
    private suspend fun requestCommitMessage(call: String, system: String, user: String): String {
        val response = runModelCall {
            aiClient.chat(
                call,
                ChatRequest.builder()
                    .messages(SystemMessage.from(system), UserMessage.from(user))
                    .build(),
            )
        }
        // A reply without text becomes "", which the caller rejects as MESSAGE_EMPTY.
        return response.aiMessage().text().orEmpty()
    }

    /** Asks the model for a merged file and hands back its reply. */
    private suspend fun requestMergeText(call: String, system: String, user: String): String {
        val request = ChatRequest.builder()
            .messages(SystemMessage.from(system), UserMessage.from(user))
            .build()
        return aiClient.chat(call, request, onPartial = { }).aiMessage().text().orEmpty()
    }

    /** Opens the repository at [folder]; a folder outside any Git repository is an error. */
    private fun openRepository(folder: Path): VcsRepository =
        VcsRepository.open(folder, findRepositoryName(folder))
            ?: throw GitException("NO_REPOSITORY", "This folder is not in a Git repository.", 409)

    /** The first name the registry knows for [path], or the empty name. */
    private fun findRepositoryName(path: Path): String =
        registry.names(path).firstOrNull().orEmpty()

    /**
     * Opens the repository of the open workspace on the blocking pool and hands back what [block]
     * makes of it.
     */
    private suspend fun <T> runOnRepository(block: (VcsRepository) -> T): T {
        val root = workspacePath() ?: throw GitException("NO_WORKSPACE", "Open a folder first.")
        // use closes the repository even when block throws. runInterruptible lets cancellation
        // interrupt the blocking work.
        return runInterruptible(Dispatchers.IO) { openRepository(root).use(block) }
    }

    /** Runs the blocking model call on the IO pool, as [runOnRepository] does for repository work. */
    private suspend fun <T> runModelCall(block: () -> T): T = runInterruptible(Dispatchers.IO) { block() }

    /** [runOnRepository] under [repositoryLock]. */
    private suspend fun <T> runLocked(block: (VcsRepository) -> T): T =
        repositoryLock.withLock { runOnRepository(block) }

    /** Checks out [name] under the lock and answers the branch then current. */
    private suspend fun checkoutAndRead(name: String): String? =
        runLocked { repository ->
            repository.checkoutBranch(name)
            repository.currentBranch
        }

    private companion object {
        /**
         * A whole line that is a conflict marker: `<<<<<<<` or `>>>>>>>` with an optional label,
         * or `=======`. Prose and code that merely mention the strings pass.
         */
        private val conflictMarker = Regex("""^(<{7}|>{7})( .*)?$|^={7}$""")

        /**
         * A file's text with line endings normalized to `\n`, or `null` when nothing regular is
         * there.
         */
        fun readTextFile(root: Path, repoPath: String): String? {
            val file = root.resolve(repoPath)
            // CRLF becomes LF so that comparisons with HEAD text line up. A missing path or a
            // directory gives null.
            return if (Files.isRegularFile(file)) Files.readString(file).replace("\r\n", "\n") else null
        }

        private fun describeSide(label: String, side: VcsSideResponse): String {
            // Body lines are indented by two spaces under their bullet. A side with no commits
            // gets a placeholder bullet.
            val commits = side.commits.joinToString("\n") { commit ->
                "- " + commit.subject + if (commit.body.isBlank()) "" else "\n  " + commit.body.replace("\n", "\n  ")
            }.ifEmpty { "- (no commit on this side changed the file)" }
            return "$label: ${side.label}\n$commits"
        }
    }
}
