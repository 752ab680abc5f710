package app.vcs

import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.response.vcs.VcsCommitDetailResponse
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsLogCommitResponse
import com.altatix.client.response.vcs.VcsLogResponse
import com.altatix.client.response.vcs.VcsRefResponse
import com.altatix.vcs.VcsRepository
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.treewalk.filter.AndTreeFilter
import org.eclipse.jgit.treewalk.filter.PathFilterGroup
import org.eclipse.jgit.treewalk.filter.TreeFilter
import org.eclipse.jgit.util.io.DisabledOutputStream

/**
 * Reads the commit log, the ref chips on each commit and the details of single commits
 * from the git repository behind a [VcsRepository].
 */
class GitLogReader(
    private val repository: VcsRepository,
) {
    /** The JGit [Repository] behind [repository]. */
    private val gitRepository: Repository = repository.repository

    /**
     * One page of the commit log, newest first. The walk starts at the browsed branch, or else at
     * every local branch, remote-tracking branch and tag plus HEAD, keeps the commits that pass the
     * request's filters and changed paths, and is paged by limit and offset.
     *
     * @param request filters, paging and the branch to browse.
     *
     * @return the commits of the page, whether there is a page more, and the HEAD commit.
     */
    fun log(request: VcsLogRequest): VcsLogResponse {
        // 0 becomes 1 and 5000 becomes 1000.
        val limit = request.limit.coerceIn(1, 1000)
        val offset = request.offset.coerceAtLeast(0)
        val pathFilters =
            request.paths
                .map { it.trim().trimEnd('/') }
                .filter { it.isNotEmpty() }
        val headId = runCatching { gitRepository.resolve(Constants.HEAD) }.getOrNull()

        RevWalk(gitRepository).use { walk ->
            // Topological order, newest commit time first
            walk.sort(RevSort.TOPO, true)
            walk.sort(RevSort.COMMIT_TIME_DESC, true)

            val browsedBranch = request.branch?.trim()?.ifEmpty { null }
            val starts = startCommits(walk, browsedBranch).ifEmpty {
                // Nothing to walk from: an empty page
                return VcsLogResponse(emptyList(), false, true, headId?.name)
            }
            starts.forEach { walk.markStart(it) }

            buildFilter(request)?.let { walk.setRevFilter(it) }
            if (pathFilters.isNotEmpty()) {
                // Only commits that change one of the paths
                walk.setTreeFilter(
                    AndTreeFilter.create(
                        PathFilterGroup.createFromStrings(pathFilters.map(repository::toRepoPath)),
                        TreeFilter.ANY_DIFF,
                    ),
                )
            }

            val refsByCommit = refsByCommit(walk)
            val commits = mutableListOf<VcsLogCommitResponse>()
            var hasMore = false
            // Offset commits are skipped before indexing, so index 0 is the first commit of the
            // page and the commit right after the page only sets hasMore. With offset 50 and limit
            // 50, commits 51 to 100 are returned and reading the 101st stops the walk.
            for ((index, commit) in walk.iterator().asSequence().drop(offset).withIndex()) {
                when {
                    index < limit -> commits += commit.toLogCommit(refsByCommit[commit.id].orEmpty())
                    else -> {
                        hasMore = true // stop the walk here, no need to eat the rest of the graph
                        break
                    }
                }
            }

            return VcsLogResponse(
                commits,
                hasMore,
                request.text.isBlank() && request.author.isNullOrBlank(),
                headId?.name,
            )
        }
    }

    /**
     * One commit in full: its message body, parents, author, committer and the files it changed
     * against its first parent.
     *
     * @param hash the commit's full hash or a prefix of it.
     *
     * @throws GitException("NO_COMMIT") when [hash] is no hash or names no commit here.
     */
    fun commitDetail(hash: String): VcsCommitDetailResponse {
        // Only hex strings reach resolve, so branch names or expressions like HEAD~1 are rejected
        // here instead of being resolved.
        if (!HASH_PATTERN.matches(hash)) throw GitException("NO_COMMIT", "$hash is not a commit's hash.")

        // An ambiguous short prefix makes resolve throw, and that also ends as NO_COMMIT.
        val commitId = runCatching { gitRepository.resolve(hash) }.getOrNull()
            ?: throw GitException("NO_COMMIT", "No commit $hash in this repository.", 404)

        RevWalk(gitRepository).use { walk ->
            val commit = runCatching { walk.parseCommit(commitId) }.getOrNull()
                ?: throw GitException("NO_COMMIT", "$hash is not a commit.", 404)
            // Merges are diffed against their first parent only. A root commit has no parent.
            val parent = commit.takeIf { it.parentCount > 0 }?.let { walk.parseCommit(it.getParent(0)) }
            val authorIdent = commit.authorIdent
            val committerIdent = commit.committerIdent
            return VcsCommitDetailResponse(
                commit.name,
                commit.name.take(8),
                commit.parents.map { it.name },
                commit.shortMessage,
                commit.fullMessage.substringAfter('\n', "").trim(),
                authorIdent?.name.orEmpty(),
                authorIdent?.emailAddress.orEmpty(),
                authorIdent.toInstant(commit),
                committerIdent?.name.orEmpty(),
                committerIdent.toInstant(commit),
                diffFiles(parent, commit),
            )
        }
    }

    /**
     * Where to walk from: the tip of [branch], or without one every local branch,
     * remote-tracking branch and tag, plus HEAD.
     */
    private fun startCommits(
        walk: RevWalk,
        branch: String?,
    ): List<RevCommit> {
        if (branch != null) {
            // findRef also takes short names, looked up through Git's usual ref search order.
            val ref = runCatching {
                gitRepository.findRef(branch)
            }.getOrNull() ?: throw GitException(
                "NO_BRANCH",
                "$branch is not a branch here.",
                404,
            )
            // A tag is peeled to its commit. A ref on a tree or blob yields an empty list and so
            // an empty page.
            return listOfNotNull(peelCommit(walk, ref.objectId))
        }

        // Each head once, some refs point at the same commit.
        val refHeads = gitRepository.refDatabase.getRefsByPrefix(Constants.R_REFS)
            .filter { ref -> HEAD_PREFIXES.any { prefix -> ref.name.startsWith(prefix) } }
            .mapNotNull { it.objectId }
        val head = runCatching { gitRepository.resolve(Constants.HEAD) }.getOrNull()
        // Repeated ids, such as HEAD and the branch it is on, are dropped before peeling.
        return (refHeads + listOfNotNull(head)).distinct().mapNotNull { peelCommit(walk, it) }
    }

    // Ref chips by the commit they point at, the current one first, then HEAD, local branches,
    // remote-tracking branches and tags.
    private fun refsByCommit(walk: RevWalk): Map<ObjectId, List<VcsRefResponse>> {
        val currentBranch = repository.currentBranch
        val refsByCommit = HashMap<ObjectId, MutableList<VcsRefResponse>>()

        // Without a current branch, mark the commit HEAD points at.
        if (currentBranch == null) {
            val head = runCatching { gitRepository.resolve(Constants.HEAD) }.getOrNull()
            // This chip is marked current, so it sorts first on its commit.
            addRefToMap(refsByCommit, walk, head, VcsRefResponse(Constants.HEAD, "head", true))
        }

        // Symbolic refs only point at other refs, skip them
        val refs = gitRepository.refDatabase.getRefsByPrefix(Constants.R_REFS)
            .filterNot(Ref::isSymbolic)
            .sortedBy { it.name }
        refs.forEach { ref ->
            when {
                ref.name.startsWith(Constants.R_HEADS) -> {
                    val branch = ref.name.removePrefix(Constants.R_HEADS)
                    val chip = VcsRefResponse(branch, "local", branch == currentBranch)
                    addRefToMap(refsByCommit, walk, ref.objectId, chip)
                }

                // The remote's HEAD alias is skipped so it does not show as a second chip beside
                // the branch it names.
                ref.name.startsWith(Constants.R_REMOTES) && !ref.name.endsWith("/HEAD") -> {
                    val remote = ref.name.removePrefix(Constants.R_REMOTES)
                    addRefToMap(refsByCommit, walk, ref.objectId, VcsRefResponse(remote, "remote"))
                }

                ref.name.startsWith(Constants.R_TAGS) -> {
                    val tag = ref.name.removePrefix(Constants.R_TAGS)
                    addRefToMap(refsByCommit, walk, ref.objectId, VcsRefResponse(tag, "tag"))
                }
            }
        }
        val kindOrder = listOf("head", "local", "remote", "tag")
        // Current chips sort first because false orders before true, then chips sort by kind.
        // sortedWith is stable, so chips of one kind keep the name order from sortedBy.
        return refsByCommit.mapValues { (_, chips) ->
            chips.sortedWith(compareBy({ !it.current }, { kindOrder.indexOf(it.kind) }))
        }
    }

    private fun peelCommit(
        walk: RevWalk,
        objectId: ObjectId,
    ): RevCommit? = runCatching { walk.peel(walk.parseAny(objectId)) as? RevCommit }.getOrNull()

    private fun RevCommit.toLogCommit(refs: List<VcsRefResponse>): VcsLogCommitResponse {
        val authorIdent = authorIdent
        return VcsLogCommitResponse(
            name,
            name.take(8),
            parents.map { it.name },
            shortMessage,
            authorIdent?.name.orEmpty(),
            authorIdent?.emailAddress.orEmpty(),
            authorIdent.toInstant(this),
            refs,
        )
    }

    private fun diffFiles(
        parent: RevCommit?,
        commit: RevCommit,
    ): List<VcsFileResponse> = DiffFormatter(DisabledOutputStream.INSTANCE).use { formatter ->
        formatter.setRepository(gitRepository)
        formatter.setDiffComparator(RawTextComparator.DEFAULT)
        formatter.setDetectRenames(true)

        var budgetLeft = MAX_DIFFED_FILES
        // A null parent tree is scanned against an empty tree, so a root commit lists every file
        // as added.
        formatter.scan(parent?.tree, commit.tree).mapNotNull { entry ->
            val repoPath = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath
            // Changes outside the browsed folder are left out of the list.
            val folderPath = repository.toFolderPath(repoPath) ?: return@mapNotNull null

            val status = when (entry.changeType) {
                DiffEntry.ChangeType.ADD, DiffEntry.ChangeType.COPY -> "added"

                DiffEntry.ChangeType.DELETE -> "deleted"

                DiffEntry.ChangeType.RENAME -> "renamed"

                else -> "modified"
            }
            // Past the budget, files are listed without line counts
            if (budgetLeft-- <= 0) return@mapNotNull VcsFileResponse(folderPath, status)

            val counts = runCatching { formatter.toFileHeader(entry) }.getOrNull()
                ?.takeIf { it.patchType == FileHeader.PatchType.UNIFIED }
                ?.toEditList()
                ?.let { edits -> edits.sumOf { it.lengthB } to edits.sumOf { it.lengthA } }
                ?: return@mapNotNull VcsFileResponse(folderPath, status)
            VcsFileResponse(folderPath, status, counts.first, counts.second)
        }
    }

    /**
     * The predicate each candidate commit is tested against: the text against the message (or a
     * hash prefix), the author against the author's name and e-mail, and the since time against
     * the author time.
     *
     * With all three unset, null: no filter at all.
     */
    private fun buildFilter(request: VcsLogRequest): RevFilter? {
        val text = request.text.trim()
        val author = request.author?.trim().orEmpty()
        val since = request.since
        if (text.isEmpty() && author.isEmpty() && since == null) return null

        // Compile the pattern once, not per commit.
        val regexPattern = text.takeIf { it.isNotEmpty() && request.regex }?.let {
            try {
                Regex(
                    pattern = it,
                    options = buildSet { if (!request.matchCase) add(RegexOption.IGNORE_CASE) },
                )
            } catch (error: IllegalArgumentException) {
                throw GitException(
                    "BAD_PATTERN",
                    "“$it” is not a regular expression.",
                )
            }
        }

        val lowered = text.lowercase()
        // Text that looks like a hash also matches the commits whose id starts with it.
        val hashPrefix = lowered.takeIf(HASH_PATTERN::matches)

        return PredicateFilter {
            (
                text.isEmpty() ||
                    hashPrefix?.let { prefix -> it.name.startsWith(prefix) } == true ||
                    if (regexPattern != null) {
                        regexPattern.containsMatchIn(it.fullMessage)
                    } else {
                        // Case is ignored unless matchCase is set.
                        it.fullMessage.contains(text, ignoreCase = !request.matchCase)
                    }
                ) && (
                author.isEmpty() || it.authorIdent?.name.orEmpty().contains(
                    author,
                    ignoreCase = true,
                ) || it.authorIdent?.emailAddress.orEmpty().contains(
                    author,
                    ignoreCase = true,
                )
            ) &&
                (
                    since == null || it.authorIdent.toInstant(it) >= since
                )
        }
    }

    private fun addRefToMap(
        refsByCommit: HashMap<ObjectId, MutableList<VcsRefResponse>>,
        walk: RevWalk,
        objectId: ObjectId?,
        chip: VcsRefResponse,
    ) {
        val onCommit = peelCommit(walk, objectId ?: return) ?: return
        refsByCommit.getOrPut(onCommit.id, ::mutableListOf).add(chip)
    }

    /** Epoch millis of this ident's time, or of the commit time when there is no ident. */
    private fun PersonIdent?.toInstant(commit: RevCommit): Long = this
        ?.whenAsInstant
        ?.toEpochMilli()
        ?: commit.commitTime.toLong() * 1000L

    /** A [RevFilter] that keeps the commits [predicate] accepts. */
    private class PredicateFilter(private val predicate: (RevCommit) -> Boolean) : RevFilter() {
        override fun include(
            walker: RevWalk,
            commit: RevCommit,
        ) = predicate(commit)

        /**
         * One instance is shared across clones. The filter holds no mutable state of its own.
         */
        override fun clone(): RevFilter = this

        // The predicate reads the full message.
        override fun requiresCommitBody() = true
    }

    companion object {
        /** Files past this many in one commit are listed without line counts. */
        private const val MAX_DIFFED_FILES = 400

        /** A full commit hash or a prefix of at least 4 hex digits. */
        private val HASH_PATTERN = Regex("""[0-9a-fA-F]{4,40}""")

        private val HEAD_PREFIXES = listOf(Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS)
    }
}
