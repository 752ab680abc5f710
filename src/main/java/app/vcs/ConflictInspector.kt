/*
 * Describes the conflict on one path: it reads the base, ours and theirs stages and names the
 * conflict kind from which stages exist. It then labels each side with branch or commit text and a
 * commit log, and splits text content into regions. Labels depend on the repository state.
 */
package app.vcs

import com.altatix.client.response.vcs.VcsConflictResponse
import com.altatix.client.response.vcs.VcsSideResponse
import com.altatix.vcs.VcsRepository
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.lib.RepositoryState

class ConflictInspector(private val repository: VcsRepository) {
    fun conflictFor(path: String): VcsConflictResponse {
        val (baseBytes, oursBytes, theirsBytes) = repository.conflictStages(path)
        // If both sides are missing, the path is not conflicted, and a 404 error is raised before
        // anything else is looked up.
        if (oursBytes == null && theirsBytes == null) {
            throw GitException("NOT_CONFLICTED", "$path has no conflict to resolve.", 404)
        }
        val reason = when {
            // A side that is missing while a base exists deleted the file; with no base, only the
            // other side added it.
            oursBytes == null -> if (baseBytes != null) "deleted-by-us" else "added-by-them"
            theirsBytes == null -> if (baseBytes != null) "deleted-by-them" else "added-by-us"
            baseBytes == null -> "both-added"
            else -> "both-modified"
        }
        // During a rebase, HEAD is the branch being rebased onto and the other
        // side is your own commit.
        val head = repository.repository.resolve("HEAD")
        val theirsHead = repository.operationHeadId()
        val rebasing = VcsRepository.stateName(repository.repository.repositoryState) == "rebasing"
        val ours = if (rebasing) {
            "${head?.let(repository::commitLabel) ?: "HEAD"} (the branch you rebase onto)"
        } else {
            // Prefer the branch name, then the commit's label, then "HEAD".
            repository.currentBranch ?: head?.let(repository::commitLabel) ?: "HEAD"
        }
        // When there is no operation head, a SAFE state means no merge or rebase is running, so
        // the change is credited to a stash or patch.
        val theirs = theirsHead?.let {
            if (rebasing) "your commit ${repository.commitLabel(it)}" else repository.commitLabel(it)
        } ?: when (repository.repository.repositoryState) {
            RepositoryState.SAFE -> "the stash or patch applied"
            else -> "the other side"
        }
        // The id shown is the first 8 characters of the commit name. The log is empty when that
        // head can't be resolved.
        val oursSide = VcsSideResponse(ours, head?.name?.take(8), if (head != null) repository.commitLog(head, theirsHead, path) else emptyList(), deleted = oursBytes == null)
        val theirsSide = VcsSideResponse(theirs, theirsHead?.name?.take(8), if (theirsHead != null) repository.commitLog(theirsHead, head, path) else emptyList(), deleted = theirsBytes == null)
        val binary = listOfNotNull(baseBytes, oursBytes, theirsBytes).any { RawText.isBinary(it) }
        // Regions are built only when both sides have text and no stage is binary. Base stays null
        // for both-added conflicts.
        val regions = if (binary || oursBytes == null || theirsBytes == null) emptyList() else ConflictMerger.merge(
            baseBytes?.let(::String), String(oursBytes), String(theirsBytes),
        )
        return VcsConflictResponse(path, reason, oursSide, theirsSide, regions, binary)
    }
}
