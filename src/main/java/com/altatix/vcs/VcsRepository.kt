package com.altatix.vcs

import app.vcs.GitErrors
import app.vcs.GitException
import app.vcs.LineDiff
import app.vcs.LineEditApplier
import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsBranchResponse
import com.altatix.client.response.vcs.VcsBranchesResponse
import com.altatix.client.response.vcs.VcsCommitLineResponse
import com.altatix.client.response.vcs.VcsConflictFileResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import com.altatix.client.response.vcs.VcsFileResponse
import com.altatix.client.response.vcs.VcsStatusResponse
import com.altatix.git.LineEdit
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import org.eclipse.jgit.api.CreateBranchCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.RebaseCommand
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.api.errors.AbortedByHookException
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.RefAlreadyExistsException
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.BranchTrackingStatus
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.IndexDiff
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.treewalk.filter.TreeFilter

// An opened repository plus the folder-relative plumbing for it.
//
// The wire carries paths relative to the folder the user opened. The
// repository's worktree can start ABOVE that folder: then the folder sits at
// folderPrefix inside the repository. Or the repository can sit in a
// subfolder of the open folder: then it sits at rootPrefix inside the folder.
// Everything converts through the two prefixes.
class VcsRepository private constructor(
    val repository: Repository,
    // Repository-relative path == folderPrefix + folder-relative path.
    private val folderPrefix: String,
    // Folder-relative prefix of the repository. Empty: folderPrefix converts.
    // Set: folder path = rootPrefix + repository path, and folderPrefix is "".
    private val rootPrefix: String = "",
) : AutoCloseable {
  val git: Git = Git.wrap(repository)

  /**
   * On a detached HEAD fullBranch is a commit id, which fails the prefix test and reads as null.
   */
  val currentBranch: String?
    get() = runCatching { repository.fullBranch }.getOrNull()
        ?.takeIf { it.startsWith("refs/heads/") }
        ?.removePrefix("refs/heads/")

  // Folder-relative -> repository-relative, validated.
  fun toRepoPath(folderPath: String): String {
    // Refuses absolute paths, ".." segments and empty segments, so "/a", "a//b" and "a/" all fail,
    // as does blank input.
    val clean = folderPath.isNotBlank() && !folderPath.startsWith("/") &&
        folderPath.split('/').none { it == ".." || it.isEmpty() }
    if (!clean) throw GitException("BAD_PATH", "$folderPath is not a file in the open folder.")
    // For example, folderPrefix "web/app/" and "src/a.kt" give "web/app/src/a.kt".
    if (rootPrefix.isEmpty()) return folderPrefix + folderPath
    // The repository sits in a subfolder: paths outside it are refused.
    if (!folderPath.startsWith(rootPrefix)) {
      throw GitException(
        "BAD_PATH",
        "$folderPath is not in the repository at ${rootPrefix.trimEnd('/')}.",
      )
    }
    return folderPath.removePrefix(rootPrefix)
  }

  // Repository-relative -> folder-relative, or null when the path lives outside
  // the open folder (callers drop such paths).
  fun toFolderPath(repoPath: String): String? = when {
    // Every repository path lies inside the open folder here, so there is no null: "x.txt" under
    // rootPrefix "sub/" is "sub/x.txt".
    rootPrefix.isNotEmpty() -> rootPrefix + repoPath
    folderPrefix.isEmpty() -> repoPath
    // With folderPrefix "web/", "web/a.kt" maps to "a.kt" and "lib/b.kt" maps to null.
    repoPath.startsWith(folderPrefix) -> repoPath.removePrefix(folderPrefix)
    else -> null
  }

  fun status(budget: Int = 400): VcsStatusResponse {
    val (conflicting, changes, unversioned) = collectStatus(budget)
    val branch = currentBranch
    val tracking = branch?.let { runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull() }
    val state = repository.repositoryState
    val commit = headCommit()
    val head = commit?.let { commitResponse(it, pushed = isPushed(it)) }
    val stateName = stateName(state)
    return VcsStatusResponse(
      isRepository = true,
      branch = branch,
      head = head,
      state = stateName,
      operation = operationLabel(state),
      conflicting = conflicting,
      changes = changes,
      unversioned = unversioned,
      upstream = tracking?.remoteTrackingBranch?.removePrefix("refs/remotes/"),
      remote = defaultRemote(),
      ahead = tracking?.aheadCount ?: 0,
      behind = tracking?.behindCount ?: 0,
      user = userIdentity(),
      commitBlocked = commitBlockReason(conflicting.size),
      mergeMessage = if (state == RepositoryState.SAFE) {
        null
      } else {
        // Lines starting with '#' are dropped as Git's comment lines. A message left empty after
        // that reads as null.
        runCatching { repository.readMergeCommitMsg() }.getOrNull()
            ?.lineSequence()
            ?.filterNot { it.startsWith("#") }
            ?.joinToString("\n")
            ?.trim()
            ?.ifEmpty { null }
      },
      stateHash = stateHash(commit?.name, state, conflicting, changes, unversioned),
    )
  }

  fun diff(path: String): VcsDiffResponse {
    val repoPath = toRepoPath(path)
    val base = headBytes(repoPath)
    val workFile = repository.workTree.toPath().resolve(repoPath)
    val onDisk = Files.isRegularFile(workFile)
    val size = if (onDisk) Files.size(workFile) else 0L
    // A file in the index but not in HEAD is "added"; a file in neither is "unversioned".
    val tracked = base != null || isTracked(repoPath)
    if (base == null && !onDisk) {
      throw GitException("NOT_CHANGED", "$path is neither in HEAD nor on disk.", 404)
    }
    val kind = when {
      base == null -> if (tracked) "added" else "unversioned"
      !onDisk -> "deleted"
      else -> "modified"
    }
    // Either side past the byte cap: reported as too large, no diff.
    if ((base?.size ?: 0) > DIFF_BYTE_CAP || size > DIFF_BYTE_CAP) {
      return VcsDiffResponse(path, kind, null, null, emptyList(), false, true)
    }
    val disk = if (onDisk) Files.readAllBytes(workFile) else null
    if (listOfNotNull(base, disk).any(RawText::isBinary)) {
      return VcsDiffResponse(path, kind, null, null, emptyList(), true, false)
    }
    val baseText = base?.toString(Charsets.UTF_8)
    val headText = disk?.toString(Charsets.UTF_8)
    return VcsDiffResponse(
      path, kind,
      baseText,
      headText,
      LineDiff.diff(baseText ?: "", headText ?: "").map {
        LineEditResponse(it.baseStart, it.baseLines, it.headStart, it.headLines)
      },
    )
  }

  // The HEAD blob of one file, decoded; null when HEAD has no version of it.
  fun headText(path: String): String? {
    val bytes = headBytes(toRepoPath(path)) ?: return null
    if (RawText.isBinary(bytes)) throw GitException("BINARY", "$path is binary: roll it back from the terminal.", 409)
    return bytes.toString(Charsets.UTF_8)
  }

  // The commit field's rules, enforced here rather than trusted from the
  // client. Comes back with the new commit's full hash.
  fun commit(
    paths: List<String>,
    message: String,
    amend: Boolean,
    // Folder-relative path to the picked line edits of a file committed in part.
    partials: Map<String, List<LineEdit>>,
  ): String {
    // Line counts are not needed here, so budget 0 reads no file contents for them.
    val status = status(budget = 0)
    status.commitBlocked?.let { throw GitException("COMMIT_BLOCKED", it, 409) }
    if (message.isBlank()) throw GitException("COMMIT_MESSAGE_EMPTY", "Write a commit message first.")
    val merging = repository.repositoryState != RepositoryState.SAFE
    val selection = paths.distinct()
    // During an operation such as a merge, the commit may go on without a
    // selection.
    if (selection.isEmpty() && !amend && !merging) {
      throw GitException("COMMIT_NOTHING", "Check at least one file to commit.")
    }
    if (amend && status.head == null) throw GitException("AMEND_NOTHING", "There is no commit to amend yet.")
    if (amend && status.head?.pushed == true) {
      throw GitException(
        "AMEND_PUSHED",
        "The last commit is already pushed. Amending it would rewrite history others may have; make a new commit instead.",
        409,
      )
    }
    val inView = (status.changes + status.unversioned).associateBy { it.path }
    // A checked path must still be listed as changed or unversioned. One that dropped out since
    // the client's view is refused.
    val stale = selection.firstOrNull { it !in inView }
    if (stale != null) {
      throw GitException("COMMIT_STALE", "$stale no longer differs from HEAD. Refresh and pick again.", 409)
    }
    // An empty pick list counts as committing the file whole.
    val partialFiles = partials.filterValues { it.isNotEmpty() }
    val orphan = partialFiles.keys.firstOrNull { it !in selection }
    if (orphan != null) {
      throw GitException("COMMIT_STALE", "$orphan is not checked to commit. Refresh and pick again.", 409)
    }
    if (partialFiles.isNotEmpty() && merging) {
      throw GitException("COMMIT_PARTIAL_MERGE", "During a merge, commit whole files: leave none of a file's changes out.", 409)
    }
    // The picked edits are checked against the current diff before the index
    // is touched.
    val partialContents = partialFiles.map { (path, keys) ->
      toRepoPath(path) to selectedLinesBytes(path, keys.toSet())
    }
    val repoPaths = selection.map { toRepoPath(it) }
    // Paths gone from disk cannot be added, so they take the rm --cached route below.
    val (presentPaths, vanished) = repoPaths.partition { Files.exists(repository.workTree.toPath().resolve(it)) }
    if (presentPaths.isNotEmpty()) git.add().apply { presentPaths.forEach(::addFilepattern) }.call()
    // A path gone from disk stages as a deletion.
    if (vanished.isNotEmpty()) {
      git.rm().setCached(true).apply { vanished.forEach(::addFilepattern) }.call()
    }
    // Files committed in part are staged from in-memory blobs.
    if (partialContents.isNotEmpty()) stageContents(partialContents)
    // Other paths staged in the index: with partial picks they are unstaged
    // around the commit and restored after it; otherwise the commit is limited
    // to the selection with --only.
    val staged = git.status().call()
    val touching = staged.added + staged.changed + staged.removed
    val untouched = touching.filterNot { it in repoPaths }
    // Without a selection no --only applies, so the amend would take in whatever else is staged.
    // It is refused instead.
    if (amend && repoPaths.isEmpty() && untouched.isNotEmpty()) {
      throw GitException(
        "AMEND_STAGED",
        "Other files are staged in Git's index. Check them to amend with them, or unstage them first.",
        409,
      )
    }
    // With partial picks the commit takes the whole index, because --only takes the listed paths
    // from the worktree and would lose the partial blobs. Every other staged path is reset to HEAD
    // for the commit, and its entry is saved so it can be put back.
    val stolenBlobs = if (partialContents.isNotEmpty() && untouched.isNotEmpty()) {
      unstageKeepingEntries(untouched)
    } else {
      null
    }
    val sink = ByteArrayOutputStream()
    try {
      return git.commit()
          .setMessage(message.trim() + "\n")
          .setAmend(amend)
          .apply {
            // --only is used only when something else is staged and there is a selection. During
            // an operation such as a merge the whole index is committed. With partial picks the
            // other paths are already out of the index.
            if (stolenBlobs == null && untouched.isNotEmpty() && !merging && repoPaths.isNotEmpty()) {
              repoPaths.forEach(::setOnly)
            }
          }
          // The hooks' output, for the message when a hook refuses the commit.
          .setHookOutputStream(PrintStream(sink, true))
          .setHookErrorStream(PrintStream(sink, true))
          .call()
          .name
    } catch (hook: AbortedByHookException) {
      // The hook's stderr when there is any, else everything the hooks printed.
      val reason = hook.getHookStdErr().ifBlank { sink.toString() }.trim()
      throw GitException("COMMIT_HOOK", "A Git hook refused the commit: $reason", 409)
    } catch (e: GitAPIException) {
      throw GitErrors.failure("COMMIT_FAILED", "Git could not make the commit. The log has the details.", e)
    } finally {
      // Runs whether the commit succeeded or failed, so paths unstaged for a partial commit come
      // back staged either way. After a success they differ from the new HEAD as they did before.
      stolenBlobs?.let(::restoreIndex)
    }
  }

  // The file as committed from a partial pick: HEAD with the picked edits
  // applied, as UTF-8 bytes.
  private fun selectedLinesBytes(path: String, selected: Set<LineEdit>): ByteArray {
    val repoPath = toRepoPath(path)
    val base = headBytes(repoPath) ?: ByteArray(0)
    val file = repository.workTree.toPath().resolve(repoPath)
    val onDisk = Files.isRegularFile(file)
    if (base.size > DIFF_BYTE_CAP || (onDisk && Files.size(file) > DIFF_BYTE_CAP)) {
      throw GitException("COMMIT_PARTIAL_WHOLE", "$path can only be committed whole: check all of its changes.", 409)
    }
    val newBytes = if (onDisk) Files.readAllBytes(file) else ByteArray(0)
    // Only text within the cap on both sides that decodes as UTF-8 and encodes
    // back to the same bytes may be committed in part.
    val wholePair = base.size <= DIFF_BYTE_CAP && newBytes.size <= DIFF_BYTE_CAP &&
        !RawText.isBinary(base) && !RawText.isBinary(newBytes)
    val baseText = base.toString(Charsets.UTF_8)
    val headText = newBytes.toString(Charsets.UTF_8)
    // The merged text is written back as UTF-8. A file whose bytes would not survive a decode and
    // re-encode would be committed altered, so such files go whole.
    val whole = wholePair &&
        baseText.toByteArray(Charsets.UTF_8).contentEquals(base) &&
        headText.toByteArray(Charsets.UTF_8).contentEquals(newBytes)
    if (!whole) {
      throw GitException("COMMIT_PARTIAL_WHOLE", "$path can only be committed whole: check all of its changes.", 409)
    }
    val edits = LineDiff.diff(baseText, headText)
    if (!LineEditApplier.allCovered(selected, edits)) {
      throw GitException("COMMIT_STALE", "$path changed since its diff was read. Refresh and pick again.", 409)
    }
    val merged = LineEditApplier.apply(baseText, headText, edits, selected)
    // Picks that leave the text equal to HEAD would commit nothing for this path.
    if (merged == baseText) {
      throw GitException("COMMIT_STALE", "Every change of $path is left out: uncheck the file instead.", 409)
    }
    return merged.toByteArray(Charsets.UTF_8)
  }

  // Stages blobs straight into the index, keeping each entry's mode (regular
  // for a new path).
  private fun stageContents(contents: List<Pair<String, ByteArray>>) {
    val dirc = repository.readDirCache()
    val saved = repository.newObjectInserter().use { inserter ->
      contents.associate { (repoPath, bytes) ->
        val id = inserter.insert(org.eclipse.jgit.lib.Constants.OBJ_BLOB, bytes)
        // An existing entry keeps its mode; a path new to the index is a regular file.
        val mode = dirc.getEntry(repoPath)?.fileMode ?: FileMode.REGULAR_FILE
        repoPath to Staged(id, mode, bytes.size)
      }.also { inserter.flush() }
    }
    // The new blobs are written through the same locked edit as a restore. A PathEdit adds the
    // entry when the path is absent.
    restoreIndex(saved)
  }

  // Unstages `paths`, returning the index entries they had (null for none) so
  // that they can be restored.
  private fun unstageKeepingEntries(paths: Collection<String>): Map<String, Staged?> {
    val dirc = repository.readDirCache()
    val saved = paths.associateWith { p ->
      dirc.getEntry(p)?.let { Staged(it.objectId, it.fileMode, it.length) }
    }
    // Reset by path puts each entry back to HEAD's version and removes ones HEAD lacks. The saved
    // entries are what undo it.
    git.reset().apply { paths.forEach(::addPath) }.call()
    return saved
  }

  // Writes saved entries into the index under its lock: a null entry deletes
  // the path, any other sets its mode, blob and size.
  private fun restoreIndex(saved: Map<String, Staged?>) {
    val dc = repository.lockDirCache()
    try {
      val editor = dc.editor()
      for ((p, entry) in saved) {
        if (entry == null) {
          editor.add(DirCacheEditor.DeletePath(p))
        } else {
          editor.add(object : DirCacheEditor.PathEdit(p) {
            override fun apply(e: DirCacheEntry) {
              e.setFileMode(entry.mode)
              e.setObjectId(entry.id)
              e.setLength(entry.length)
              // The worktree's time no longer describes this blob: the next status reads the file.
              e.setLastModified(java.time.Instant.EPOCH)
            }
          })
        }
      }
      editor.commit()
    } finally {
      dc.unlock()
    }
  }

  // An index entry's blob, mode and size.
  private data class Staged(val id: ObjectId, val mode: FileMode, val length: Int)

  fun unstage(paths: List<String>) {
    /**
     * On an unborn branch there is no HEAD to reset to, so the call is skipped.
     */
    if (paths.isNotEmpty() && headCommit() != null) {
      git.reset().apply { paths.map(::toRepoPath).forEach(::addPath) }.call()
    }
  }

  // `git checkout -- <paths>`: the worktree copies return to what is staged.
  fun checkoutPaths(paths: List<String>) {
    if (paths.isNotEmpty()) {
      git.checkout().apply { paths.map(::toRepoPath).forEach(::addPath) }.call()
    }
  }

  // Flags a file's current worktree version as resolved (`git add`), or
  // records its absence as the resolution when the worktree copy is gone
  // (`git rm --cached`).
  fun stagePath(folderPath: String) {
    val repoPath = toRepoPath(folderPath)
    if (Files.exists(repository.workTree.toPath().resolve(repoPath))) {
      git.add().addFilepattern(repoPath).call()
    } else {
      git.rm().setCached(true).addFilepattern(repoPath).call()
    }
  }

  // The file's three conflict stages (1 base / 2 ours / 3 theirs), each null
  // where the index has no version.
  fun conflictStages(folderPath: String): Triple<ByteArray?, ByteArray?, ByteArray?> {
    val repoPath = toRepoPath(folderPath)
    val dc = repository.readDirCache()
    // findEntry is negative when the path is not in the index. The stage entries of one path are
    // adjacent, so the scan walks forward until the path changes.
    fun stage(n: Int): ByteArray? {
      val i = dc.findEntry(repoPath)
      if (i < 0) return null
      var j = i
      while (j < dc.entryCount && dc.getEntry(j).pathString == repoPath) {
        val e = dc.getEntry(j)
        if (e.stage == n) return repository.open(e.objectId).bytes
        j++
      }
      return null
    }
    return Triple(stage(1), stage(2), stage(3))
  }

  // The commit an in-progress operation is bringing in, or stopped at.
  fun operationHeadId(): ObjectId? = runCatching {
    when (repository.repositoryState) {
      // Only the first merge head is named.
      RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED -> repository.readMergeHeads()?.firstOrNull()
      RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED -> repository.readCherryPickHead()
      RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED -> repository.readRevertHead()
      RepositoryState.REBASING, RepositoryState.REBASING_REBASING, RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
        repository.resolve("REBASE_HEAD") ?: rebaseStoppedSha()
      else -> null
    }
  }.getOrNull()

  // The commit a rebase stopped at, from whichever of the two files exists.
  private fun rebaseStoppedSha(): ObjectId? {
    val dir = repository.directory.toPath()
    val file = listOf("rebase-merge/stopped-sha", "rebase-apply/original-commit")
        .map { dir.resolve(it) }
        .firstOrNull { Files.isRegularFile(it) }
        ?: return null
    return repository.resolve(Files.readString(file).trim())
  }

  // How a commit reads in prose: a branch name where one points at it, else
  // the short hash and the subject.
  fun commitLabel(id: ObjectId): String {
    fun branchNameAt(prefix: String): String? =
      repository.refDatabase.getRefsByPrefix(prefix)
          .firstOrNull { !it.isSymbolic && it.objectId == id }
          ?.name
          ?.removePrefix(prefix)
    return branchNameAt("refs/heads/")
      ?: branchNameAt("refs/remotes/")
      ?: RevWalk(repository).use { walk -> "${id.name.take(8)} ${walk.parseCommit(id).shortMessage}" }
  }

  // Recent commits touching one file, newest first, from `tip` down to (not
  // including) its merge base with `stop`.
  fun commitLog(tip: ObjectId, stop: ObjectId?, path: String, limit: Int = 8): List<VcsCommitLineResponse> =
    runCatching {
      git.log()
          .add(tip)
          .addPath(toRepoPath(path))
          .setMaxCount(limit)
          .apply { stop?.let { mergeBase(tip, it)?.let(::not) } }
          .call()
          .map { commitResponse(it) }
    }.getOrDefault(emptyList())

  // The common ancestor of two commits.
  fun mergeBase(a: ObjectId, b: ObjectId): ObjectId? = runCatching {
    RevWalk(repository).use { walk ->
      walk.revFilter = RevFilter.MERGE_BASE
      walk.markStart(walk.parseCommit(a))
      walk.markStart(walk.parseCommit(b))
      // The first commit of a MERGE_BASE walk. It is null when the histories share none, or on any
      // read error.
      walk.next()?.id
    }
  }.getOrNull()

  // HEAD's own commit, or null on an unborn branch.
  fun headCommit(): RevCommit? = runCatching {
    val head = repository.resolve("HEAD") ?: return@runCatching null
    RevWalk(repository).use { walk -> walk.parseCommit(head) }
  }.getOrNull()

  // Recent commit subjects, newest first.
  fun recentMessages(limit: Int = 40): List<String> = runCatching {
    git.log().setMaxCount(limit).call().map { it.shortMessage }
  }.getOrDefault(emptyList())

  // Local and remote-tracking branches with their tips, the current one marked.
  fun branches(): VcsBranchesResponse = RevWalk(repository).use { walk ->
    val current = currentBranch
    fun branchList(prefix: String, remote: Boolean): List<VcsBranchResponse> =
      repository.refDatabase.getRefsByPrefix(prefix)
          .filter { !it.isSymbolic && !it.name.endsWith("/HEAD") }
          .mapNotNull { ref ->
            val commit = runCatching { walk.parseCommit(ref.objectId) }.getOrNull() ?: return@mapNotNull null
            val name = ref.name.removePrefix(prefix)
            val tracking = if (remote) null else runCatching { BranchTrackingStatus.of(repository, name) }.getOrNull()
            VcsBranchResponse(
              name,
              remote,
              !remote && name == current,
              tracking?.remoteTrackingBranch?.removePrefix("refs/remotes/"),
              tracking?.aheadCount ?: 0,
              tracking?.behindCount ?: 0,
              commit.shortMessage,
              commit.commitTime * 1000L,
            )
          }
          .sortedBy { it.name }
    VcsBranchesResponse(current, branchList("refs/heads/", false), branchList("refs/remotes/", true))
  }

  // Checks out a local branch, or a remote one as a new tracking branch when
  // no local branch of its name exists yet.
  fun checkoutBranch(name: String) {
    if (repository.repositoryState != RepositoryState.SAFE) {
      throw GitException("CHECKOUT_BUSY", "Finish or abort the ${stateName(repository.repositoryState)} first.", 409)
    }
    val local = repository.exactRef("refs/heads/$name")
    val remote = if (local == null) repository.exactRef("refs/remotes/$name") else null
    if (local == null && remote == null) {
      throw GitException("NO_BRANCH", "There is no branch $name.", 404)
    }
    // For a remote branch, the part after the first '/' names the local one: "origin/feature/x"
    // gives "feature/x".
    val target = if (remote != null) name.substringAfter('/') else name
    try {
      // When a local branch of that name already exists, it is checked out as is, with no tracking
      // set up.
      if (remote != null && repository.exactRef("refs/heads/$target") == null) {
        git.checkout()
            .setCreateBranch(true)
            .setName(target)
            .setStartPoint(remote.name)
            .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
            .call()
      } else {
        git.checkout().setName(target).call()
      }
    } catch (e: CheckoutConflictException) {
      val conflicts = e.conflictingPaths.mapNotNull(::toFolderPath)
      throw GitException(
        "CHECKOUT_CONFLICT",
        "Checking out $target would overwrite your changes to ${conflicts.joinToString()}. Commit or roll them back first.",
        409,
      )
    } catch (e: GitAPIException) {
      throw GitErrors.failure("CHECKOUT_FAILED", "Git could not check out $target. The log has the details.", e)
    }
  }

  // Makes a branch at `startPoint` (HEAD when null or blank), checking it out
  // when `checkout` is set.
  fun createBranch(name: String, startPoint: String?, checkout: Boolean) {
    val branch = name.trim()
    if (branch.isEmpty() || !Repository.isValidRefName("refs/heads/$branch")) {
      throw GitException("BAD_BRANCH", "“$name” is not a branch name Git allows.")
    }
    // ^{commit} peels a tag to its commit. An unresolvable revision is refused before any branch
    // is made.
    val start = startPoint?.takeIf { it.isNotBlank() }?.let { revision ->
      repository.resolve("$revision^{commit}")
        ?: throw GitException("NO_REVISION", "There is no revision $revision.", 404)
    }
    try {
      if (checkout) {
        git.checkout().setCreateBranch(true).setName(branch).apply {
          if (start != null) setStartPoint(start.name)
        }.call()
      } else {
        git.branchCreate().setName(branch).apply {
          if (start != null) setStartPoint(start.name)
        }.call()
      }
    } catch (e: RefAlreadyExistsException) {
      throw GitException("BRANCH_EXISTS", "A branch called $branch already exists.", 409)
    } catch (e: GitAPIException) {
      throw GitErrors.failure("BRANCH_FAILED", "Git could not make the branch $branch. The log has the details.", e)
    }
  }

  // Commits on HEAD not yet on its upstream (or on any remote-tracking branch
  // when there is no upstream), newest first, each with the paths it changed.
  fun outgoingCommits(limit: Int = 100): List<VcsCommitLineResponse> = runCatching {
    val head = repository.resolve("HEAD") ?: return@runCatching emptyList()
    val tracking = currentBranch?.let {
      runCatching { BranchTrackingStatus.of(repository, it) }.getOrNull()
    }
    val log = git.log().add(head).setMaxCount(limit).apply {
      if (tracking != null) {
        // When the upstream does not resolve, nothing is excluded and the log runs down to limit.
        repository.resolve(tracking.remoteTrackingBranch)?.let(::not)
      } else {
        // Without an upstream, any commit reachable from a remote-tracking tip counts as already
        // out.
        repository.refDatabase.getRefsByPrefix("refs/remotes/")
            .mapNotNull { it.objectId }
            .forEach(::not)
      }
    }.call()
    log.map { commitResponse(it, paths = changedPaths(it)) }
  }.getOrDefault(emptyList())

  // `git reset --soft HEAD~1`: the commit leaves history, its changes stay
  // staged. Each refusal says why.
  fun undoCommit(sha: String) {
    val head = headCommit() ?: throw GitException("UNDO_NOTHING", "There is no commit to undo.", 409)
    // The hash guards against HEAD having moved since the client read it.
    if (head.name != sha) throw GitException("UNDO_MOVED", "HEAD is no longer that commit; nothing was undone.", 409)
    if (head.parentCount != 1) {
      val why = if (head.parentCount == 0) "no parent" else "more than one parent"
      throw GitException("UNDO_ROOT", "That commit has $why; undo it from the terminal.", 409)
    }
    if (isPushed(head)) {
      throw GitException(
        "UNDO_PUSHED",
        "That commit is already pushed. Undoing it would rewrite history others may have.",
        409,
      )
    }
    if (repository.repositoryState != RepositoryState.SAFE) {
      throw GitException("UNDO_BUSY", "Finish the ${stateName(repository.repositoryState)} first.", 409)
    }
    // Soft reset: the index and worktree keep the commit's changes.
    git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(head.getParent(0).name).call()
  }

  // `git rebase --abort`; for the other operations a hard reset to HEAD,
  // refused while it would drop uncommitted changes outside the operation.
  fun abortOperation() {
    when (repository.repositoryState) {
      RepositoryState.REBASING, RepositoryState.REBASING_REBASING, RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE ->
        git.rebase().setOperation(RebaseCommand.Operation.ABORT).call()
      RepositoryState.SAFE -> throw GitException("NOTHING_TO_ABORT", "No merge or rebase is in progress.", 409)
      else -> {
        val st = git.status().call()
        val resolved = st.conflicting + st.added + st.changed + st.removed
        // Worktree changes to paths the operation has not staged.
        val local = (st.modified + st.missing).filterNot { it in resolved }.mapNotNull(::toFolderPath)
        if (local.isNotEmpty()) {
          val verb = if (local.size == 1) "has" else "have"
          throw GitException(
            "ABORT_WOULD_LOSE",
            "${local.joinToString()} $verb uncommitted changes the abort would lose. Commit or roll them back first.",
            409,
          )
        }
        git.reset().setMode(ResetCommand.ResetType.HARD).call()
      }
    }
  }

  // `git rebase --continue`, reported as one line.
  fun continueRebase(): String {
    val result = try {
      git.rebase().setOperation(RebaseCommand.Operation.CONTINUE).call()
    } catch (e: GitAPIException) {
      throw GitErrors.failure("REBASE_FAILED", "The rebase could not go on. The log has the details.", e)
    }
    if (result.status.isSuccessful) return "Rebase finished"
    val conflicts = result.conflicts
    if (!conflicts.isNullOrEmpty()) {
      val plural = if (conflicts.size == 1) "" else "s"
      return "The next commit conflicts too: ${conflicts.size} file$plural to resolve"
    }
    // Turns the status name into words, e.g. UNCOMMITTED_CHANGES becomes "uncommitted changes".
    return "The rebase stopped: " + result.status.name.lowercase().replace('_', ' ')
  }

  // "Name <email>" from the config, or null when either half is missing.
  fun userIdentity(): String? {
    val config = repository.config
    val name = config.getString("user", null, "name")?.trim()
    val email = config.getString("user", null, "email")?.trim()
    return if (!name.isNullOrEmpty() && !email.isNullOrEmpty()) "$name <$email>" else null
  }

  // The current branch's configured remote, else origin, else the first
  // remote.
  fun defaultRemote(): String? {
    val config = repository.config
    val configured = currentBranch
        ?.let { config.getString("branch", it, "remote") }
        ?.takeIf { it != "." }
    val remotes = config.getSubsections("remote")
    return configured ?: if ("origin" in remotes) "origin" else remotes.firstOrNull()
  }

  fun remoteUrl(name: String): String? = repository.config.getString("remote", name, "url")

  // `git remote add <name> <url>`, with the name and the URL checked first.
  fun addRemote(name: String, url: String) {
    val remote = name.trim()
    val address = url.trim()
    // '/' is refused even where a ref name would allow it.
    if (remote.isEmpty() || '/' in remote || !Repository.isValidRefName("refs/remotes/$remote")) {
      throw GitException("REMOTE_NAME", "“$name” cannot name a remote. Try origin.")
    }
    if (remote in repository.config.getSubsections("remote")) {
      throw GitException("REMOTE_EXISTS", "There is a remote named $remote already.", 409)
    }
    if (address.isEmpty() || address.any(Char::isWhitespace)) {
      throw GitException(
        "REMOTE_URL",
        "Give the remote's URL, as GitHub shows it: https://github.com/you/repo.git or git@github.com:you/repo.git.",
      )
    }
    val uri = try {
      URIish(address)
    } catch (e: URISyntaxException) {
      throw GitException("REMOTE_URL", "$address is not a URL Git can reach: ${e.reason}.")
    }
    git.remoteAdd().setName(remote).setUri(uri).call()
  }

  // Why the Commit button is blocked, in priority order; null when it is not.
  private fun commitBlockReason(conflicts: Int): String? {
    val state = repository.repositoryState
    return when {
      conflicts > 0 -> {
        val plural = if (conflicts == 1) "" else "s"
        "Resolve the $conflicts conflict$plural first."
      }
      // The prefix covers every REBASING state.
      state.name.startsWith("REBASING") ->
        "A rebase is in progress: use Continue rebase once its conflicts are resolved."
      currentBranch == null ->
        "HEAD is detached. Check out a branch or make one first, so the commit is not left behind."
      userIdentity() == null ->
        "Git has no user.name and user.email. Set them (git config --global user.name …), then refresh."
      repository.config.getBoolean("commit", null, "gpgsign", false) ->
        "This repository signs its commits (commit.gpgsign). The app cannot sign yet: commit from your terminal."
      state == RepositoryState.BISECTING -> "A bisect is in progress. Finish it first."
      else -> null
    }
  }

  // A line naming the operation in progress, or null when there is none.
  private fun operationLabel(state: RepositoryState): String? {
    val headId = operationHeadId()
    val sha = headId?.let(::commitLabel)
    val branch = currentBranch ?: "HEAD"
    return when (stateName(state)) {
      "merging" -> "Merging ${sha ?: "another branch"} into $branch"
      "rebasing" -> "Rebasing" + (sha?.let { ": stopped at $it" } ?: "")
      "cherry-picking" -> "Cherry-picking ${sha ?: "a commit"}"
      "reverting" -> "Reverting ${sha ?: "a commit"}"
      "bisecting" -> "Bisecting"
      else -> null
    }
  }

  // Added and removed line counts for `path` under `kind`; none for binary or
  // oversized files, or on any read trouble.
  private fun fileResponse(path: String, kind: String): VcsFileResponse {
    return runCatching {
      val repoPath = toRepoPath(path)
      val base = if (kind != "unversioned" && kind != "added") headBytes(repoPath) else null
      val file = repository.workTree.toPath().resolve(repoPath)
      val disk = if (kind != "deleted" && Files.isRegularFile(file)) {
        // An on-disk file over the cap returns from fileResponse at once, with no counts.
        file.takeIf { Files.size(it) <= DIFF_BYTE_CAP }
            ?.let(Files::readAllBytes)
            ?: return VcsFileResponse(path, kind)
      } else {
        null
      }
      if (listOfNotNull(base, disk).any(RawText::isBinary)) return VcsFileResponse(path, kind)
      val edits = LineDiff.diff(base?.toString(Charsets.UTF_8) ?: "", disk?.toString(Charsets.UTF_8) ?: "")
      // Lines added are the head-side counts; lines removed are the base-side ones.
      VcsFileResponse(path, kind, edits.sumOf { it.headLines }, edits.sumOf { it.baseLines })
    }.getOrDefault(VcsFileResponse(path, kind))
  }

  // The file as HEAD records it, null when HEAD has no version (unversioned,
  // or an unborn branch).
  fun headBytes(repoPath: String): ByteArray? = runCatching {
    val head = headCommit() ?: return@runCatching null
    // TreeWalk.forPath is null when HEAD's tree has no such path.
    TreeWalk.forPath(repository, repoPath, head.tree)?.use { walk -> repository.open(walk.getObjectId(0)).bytes }
  }.getOrNull()

  // Membership in the index, not on disk.
  private fun isTracked(repoPath: String): Boolean =
    runCatching { repository.readDirCache().findEntry(repoPath) >= 0 }.getOrDefault(false)

  // Whether some remote-tracking branch contains the commit; any trouble reads
  // as not pushed.
  fun isPushed(commit: RevCommit): Boolean = runCatching {
    RevWalk(repository).use { walk ->
      val mine = walk.parseCommit(commit)
      // A remote tip that fails to parse counts as not containing the commit, rather than failing
      // the whole check.
      repository.refDatabase.getRefsByPrefix("refs/remotes/").mapNotNull { it.objectId }.any { tip ->
        runCatching { walk.isMergedInto(mine, walk.parseCommit(tip)) }.getOrDefault(false)
      }
    }
  }.getOrDefault(false)

  // Folder-relative paths a commit changed against its parent.
  private fun changedPaths(commit: RevCommit): List<String> = runCatching {
    if (commit.parentCount > 1) return@runCatching emptyList() // merge commits: no single parent to diff against
    RevWalk(repository).use { walk ->
      TreeWalk(repository).use { tw ->
        tw.isRecursive = true
        // A root commit is diffed against the empty tree, so all of its files count as changed.
        if (commit.parentCount == 1) tw.addTree(walk.parseCommit(commit.getParent(0)).tree) else tw.addTree(EmptyTreeIterator())
        tw.addTree(commit.tree)
        tw.filter = TreeFilter.ANY_DIFF
        buildList<String> {
          // Paths outside the open folder are dropped.
          while (tw.next()) toFolderPath(tw.pathString)?.let { add(it) }
        }
      }
    }
  }.getOrDefault(emptyList())

  fun commitResponse(commit: RevCommit, pushed: Boolean = false, paths: List<String> = emptyList()): VcsCommitLineResponse =
    VcsCommitLineResponse(
      commit.name,
      commit.name.take(8),
      commit.shortMessage,
      commit.fullMessage.substringAfter('\n', "").trim(),
      commit.authorIdent?.name.orEmpty(),
      commit.commitTime * 1000L,
      pushed,
      paths,
    )

  // A short hash of what the status shows, to tell when it changed.
  private fun stateHash(head: String?, state: RepositoryState, vararg parts: List<Any>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update("$head $state".toByteArray())
    parts.forEach { part -> part.forEach { digest.update(it.toString().toByteArray()) } }
    // Only the first 12 bytes of the digest, as 24 hex characters. The value depends on each
    // entry's toString, in order.
    return HexFormat.of().formatHex(digest.digest(), 0, 12)
  }

  // Conflicts, changes and unversioned files, each sorted by path; only the
  // first `budget` changed or unversioned files get line counts.
  private fun collectStatus(
    budget: Int,
  ): Triple<List<VcsConflictFileResponse>, List<VcsFileResponse>, List<VcsFileResponse>> {
    val status = git.status().call()
    val conflicting = status.conflictingStageState
        .mapNotNull { (path, state) -> toFolderPath(path)?.let { VcsConflictFileResponse(it, conflictName(state)) } }
        .sortedBy { it.path }
    val conflictPaths = conflicting.map { it.path }.toSet()
    val kinds = LinkedHashMap<String, String>()
    fun collect(paths: Set<String>, kind: String) {
      for (p in paths) {
        // putIfAbsent lets the first kind collected win: added, then deleted, then modified. A
        // path both changed and missing therefore reads as deleted. Conflicting paths are left to
        // the conflict list.
        toFolderPath(p)?.takeIf { it !in conflictPaths }?.let { kinds.putIfAbsent(it, kind) }
      }
    }
    // A path staged as new but missing from disk is not reported as added; the next line lists it
    // as deleted.
    collect(status.added - status.missing, "added")
    collect(status.removed + status.missing, "deleted")
    collect(status.changed + status.modified, "modified")
    var remaining = budget
    fun read(path: String, kind: String): VcsFileResponse =
      if (remaining-- > 0) fileResponse(path, kind) else VcsFileResponse(path, kind)
    val changes = kinds.entries.sortedBy { it.key }.map { read(it.key, it.value) }
    val unversioned = status.untracked
        .mapNotNull(::toFolderPath)
        .filter { it !in kinds }
        .sorted()
        .map { read(it, "unversioned") }
    return Triple(conflicting, changes, unversioned)
  }

  override fun close() = repository.close()

  companion object {
    // Byte size above which a file gets no diff, no line counts and no partial commit: 1,500,000
    // bytes.
    private const val DIFF_BYTE_CAP = 1_500_000L

    // Opens the repository of `folder`, or the one whose worktree root is its
    // subfolder `sub` when that is given; null when there is none that fits.
    fun open(folder: Path, sub: String): VcsRepository? {
      // Real paths on both sides, so symlinks do not skew the relativize below.
      val real = runCatching { folder.toRealPath() }.getOrNull() ?: return null
      // Empty, "." and ".." segments are refused before resolving, so sub cannot step out of the
      // folder by name.
      if (sub.isNotEmpty() && sub.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
      val target = if (sub.isEmpty()) real else runCatching { real.resolve(sub).toRealPath() }.getOrNull() ?: return null
      // findGitDir searches from target upward, which is how a folder deep inside a worktree finds
      // its repository.
      val builder = FileRepositoryBuilder().readEnvironment().findGitDir(target.toFile())
      if (builder.gitDir == null) return null
      val candidate = runCatching { builder.setMustExist(true).build() }.getOrNull() ?: return null
      val worktree = runCatching { candidate.workTree.toPath().toRealPath() }.getOrNull()
      // Bare repositories are refused; a subfolder must be the worktree root
      // itself, while the open folder may sit anywhere inside its worktree.
      if (!candidate.isBare && worktree != null && (sub.isEmpty() || worktree == target)) {
        // Sub "pkg/lib" or "pkg/lib/" becomes rootPrefix "pkg/lib/", and folderPrefix stays empty
        // as the class requires.
        if (sub.isNotEmpty()) return VcsRepository(candidate, "", sub.trimEnd('/') + "/")
        // For example, worktree /r and open folder /r/a/b give folderPrefix "a/b/". A folder that
        // is the worktree root gives "".
        val relative = worktree.relativize(real).joinToString("/")
        return VcsRepository(candidate, if (relative.isEmpty()) "" else "$relative/")
      }
      // The candidate was opened but does not fit, and no VcsRepository will own it, so it is
      // closed here.
      candidate.close()
      return null
    }

    fun stateName(state: RepositoryState): String = when (state) {
      RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED -> "merging"
      RepositoryState.REBASING, RepositoryState.REBASING_REBASING, RepositoryState.REBASING_MERGE,
      RepositoryState.REBASING_INTERACTIVE, RepositoryState.APPLY -> "rebasing"
      RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED -> "cherry-picking"
      RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED -> "reverting"
      RepositoryState.BISECTING -> "bisecting"
      else -> "normal"
    }

    private fun conflictName(state: IndexDiff.StageState): String = when (state) {
      IndexDiff.StageState.BOTH_MODIFIED -> "both-modified"
      IndexDiff.StageState.BOTH_ADDED -> "both-added"
      IndexDiff.StageState.BOTH_DELETED -> "both-deleted"
      IndexDiff.StageState.ADDED_BY_US -> "added-by-us"
      IndexDiff.StageState.ADDED_BY_THEM -> "added-by-them"
      IndexDiff.StageState.DELETED_BY_US -> "deleted-by-us"
      IndexDiff.StageState.DELETED_BY_THEM -> "deleted-by-them"
    }
  }
}
