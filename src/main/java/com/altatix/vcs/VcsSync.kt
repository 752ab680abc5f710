package com.altatix.vcs

import app.vcs.GitErrors
import app.vcs.GitException
import app.vcs.VcsAccessProvider
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.api.RebaseResult
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.FetchResult
import org.eclipse.jgit.transport.PushResult
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

/**
 * Talks to the remote: `fetch`, `pull` and `push`.
 *
 * Credentials are resolved per remote URL, see [VcsAccessProvider].
 */
class VcsSync(
  private val vcs: VcsRepository,
  private val credentials: VcsAccessProvider
) {

  private val gitRepository = vcs.repository
  private val git = vcs.git

  /** Where the current branch goes and comes back from, as Git configured it. */
  data class Target(
    val branch: String,
    val remote: String,
    val remoteBranch: String,
    val upstreamSet: Boolean,
    val access: VcsAccess?,
    /** How the remote is reached, spelled out: "HTTPS with ...", "SSH with your keys and ssh-agent". */
    val via: String?
  )

  fun resolveTarget(): Target? {
    val branch = vcs.currentBranch ?: return null
    val remote = vcs.defaultRemote() ?: return null
    val configured = gitRepository.config.getString("branch", branch, "merge")
      ?.removePrefix("refs/heads/")
    val url = vcs.remoteUrl(remote)
    val access = credentials.access(url)
    val via = when {
      access != null -> "HTTPS with ${access.source}"
      // "http" also covers "https". Without credentials the remote is still reached over HTTP,
      // with nothing to sign in.
      url?.startsWith("http") == true -> "HTTPS to $url"
      url != null -> "SSH with your keys and ssh-agent"
      else -> null
    }
    /**
     * With no merge setting, the remote branch defaults to the local name: "feature" pushes to
     * "<remote>/feature" and upstreamSet is false. "refs/heads/main" becomes "main".
     */
    return Target(branch, remote, configured ?: branch, configured != null, access, via)
  }

  private fun credentialsProvider(access: VcsAccess): CredentialsProvider =
    UsernamePasswordCredentialsProvider(access.username, access.password)

  /**
   * Fetches from the remote, without merging. [pull] runs this first.
   */
  fun fetch(): String {
    // Branch and remote branch are left empty here. fetchFromRemote reads only the remote and the
    // access.
    val target = resolveTarget() ?: vcs.defaultRemote()?.let { remote ->
      // No current branch, but there is a remote: fetch from it anyway.
      Target(vcs.currentBranch ?: "", remote, "", false,
        credentials.access(vcs.remoteUrl(remote)), null)
    } ?: throw GitException("NO_REMOTE", "This repository has no remote to fetch from.", 409)
    runGitOperation("fetch") { fetchFromRemote(target) }
    return "Fetched ${target.remote}"
  }

  private fun fetchFromRemote(target: Target): FetchResult =
    git.fetch().apply {
      // With credentials the fetch goes to the URL, so the refspec maps the
      // remote's branches onto its tracking branches explicitly.
      setRemote(target.access?.url ?: target.remote)
      if (target.access != null) {
        // "+" lets the tracking branches move even when the remote was rewritten and the move is
        // not a fast-forward.
        setRefSpecs(RefSpec("+refs/heads/*:refs/remotes/${target.remote}/*"))
      }
      target.access?.let { setCredentialsProvider(credentialsProvider(it)) }
    }.call()

  /**
   * Brings the branch up to the remote. Unless [rebaseOverride] says otherwise,
   * the strategy is the one Git is configured for here: `branch.<name>.rebase`
   * or `pull.rebase`, merge otherwise.
   */
  fun pull(rebaseOverride: Boolean?): String {
    val target = resolveTarget()
      ?: throw GitException("PULL_DETACHED", "HEAD is detached or there is no remote: nothing to pull into.", 409)
    // The upstream comes from branch.<name>.merge, which a first push writes.
    if (!target.upstreamSet) {
      throw GitException("PULL_NO_UPSTREAM", "${target.branch} tracks no remote branch yet. Push it once to set one.", 409)
    }
    // Checked before fetching, so nothing touches the network while a merge or rebase is half
    // done.
    if (gitRepository.repositoryState != RepositoryState.SAFE) {
      throw GitException("PULL_BUSY", "Finish the ${VcsRepository.stateName(gitRepository.repositoryState)} first.", 409)
    }

    fetch()
    // Resolved after the fetch, so the tip is the tracking branch as just fetched.
    val upstreamTip = gitRepository.resolve("refs/remotes/${target.remote}/${target.remoteBranch}")
      ?: throw GitException("PULL_NO_BRANCH", "${target.remote} has no branch ${target.remoteBranch}.", 404)
    // A branch.<name>.rebase value that is set always decides, even "false", because let yields
    // false rather than null. Only when it is unset does pull.rebase apply. "true", "merges" and
    // "interactive" all mean rebase.
    val rebase = rebaseOverride
      ?: gitRepository.config.getString("branch", target.branch, "rebase")?.let { it == "true" || it == "merges" || it == "interactive" }
      ?: gitRepository.config.getBoolean("pull", "rebase", false)

    val upstream = "${target.remote}/${target.remoteBranch}"
    return try {
      if (rebase) {
        describeRebaseResult(git.rebase().setUpstream(upstreamTip).call(), upstream)
      } else {
        val result = git.merge()
          .include(upstream, upstreamTip)
          .setFastForward(MergeCommand.FastForwardMode.FF)
          .setMessage("Merge branch '${target.remoteBranch}' of ${target.remote} into ${target.branch}")
          .call()
        describeMergeResult(result, upstream)
      }
    } catch (e: CheckoutConflictException) {
      throw dirtyChangesError(e.conflictingPaths)
    } catch (e: GitAPIException) {
      throw GitErrors.failure("PULL_FAILED", "The pull did not finish. The log has the details.", e)
    }
  }

  private fun describeMergeResult(result: MergeResult, upstream: String): String = when (result.mergeStatus) {
    MergeResult.MergeStatus.ALREADY_UP_TO_DATE -> "Already up to date with $upstream"
    MergeResult.MergeStatus.FAST_FORWARD, MergeResult.MergeStatus.FAST_FORWARD_SQUASHED -> "Updated to $upstream"
    MergeResult.MergeStatus.MERGED, MergeResult.MergeStatus.MERGED_SQUASHED -> "Merged $upstream"
    // 1 gives "1 conflict", 3 gives "3 conflicts".
    MergeResult.MergeStatus.CONFLICTING -> "Merged $upstream with ${result.conflicts.size} conflict${if (result.conflicts.size == 1) "" else "s"} to resolve"
    MergeResult.MergeStatus.FAILED, MergeResult.MergeStatus.CHECKOUT_CONFLICT -> {
      // failingPaths is tried before checkoutConflicts. With neither, the message lists no paths.
      val paths = result.failingPaths?.keys?.toList() ?: result.checkoutConflicts ?: emptyList()
      throw dirtyChangesError(paths)
    }
    else -> "The merge of $upstream stopped: ${result.mergeStatus.name.lowercase().replace('_', ' ')}"
  }

  private fun describeRebaseResult(result: RebaseResult, upstream: String): String = when (result.status) {
    RebaseResult.Status.UP_TO_DATE -> "Already up to date with $upstream"
    RebaseResult.Status.FAST_FORWARD, RebaseResult.Status.OK -> "Rebased onto $upstream"
    // Not thrown: the repository is left mid-rebase, and the next pull stops at the state check
    // above until it is finished.
    RebaseResult.Status.STOPPED -> "Rebasing onto $upstream stopped at a conflict: resolve it, then Continue rebase"
    RebaseResult.Status.CONFLICTS, RebaseResult.Status.UNCOMMITTED_CHANGES ->
      throw dirtyChangesError(result.conflicts ?: result.uncommittedChanges ?: emptyList())
    else -> throw GitException("PULL_FAILED", "The rebase onto $upstream stopped: ${result.status.name.lowercase().replace('_', ' ')}", 409)
  }

  private fun dirtyChangesError(paths: List<String>): GitException {
    // Paths with no folder are dropped. Only when none maps are the raw paths shown instead.
    val folders = paths.mapNotNull { vcs.toFolderPath(it) }.ifEmpty { paths }
    return GitException(
      "PULL_DIRTY",
      "Your uncommitted changes to ${folders.joinToString()} would be overwritten. Commit or roll them back, then pull.",
      409
    )
  }

  /**
   * Pushes the branch to its remote branch, never forcing: a remote that has
   * commits the branch lacks rejects the push.
   */
  fun push(): String {
    val target = resolveTarget()
      ?: throw GitException("PUSH_DETACHED", "HEAD is detached or there is no remote: nothing to push.", 409)

    // An explicit refspec, so only this branch goes, and to its remote branch.
    val refSpec = RefSpec("refs/heads/${target.branch}:refs/heads/${target.remoteBranch}")
    val results = runGitOperation("push") { pushToRemote(target, refSpec) }

    val updates = results.flatMap { it.remoteUpdates }
    // OK and UP_TO_DATE count as success. Only the first other update is reported.
    updates.firstOrNull { it.status !in setOf(RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE) }
      ?.let { update ->
        when (update.status) {
          RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD, RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED -> throw GitException(
            "PUSH_REJECTED",
            "${target.remote}/${target.remoteBranch} has commits this branch does not. " +
              "Rebase or merge them in, then push. The app never forces a push.",
            409
          )
          else -> throw GitException(
            "PUSH_REFUSED",
            "The remote refused the push (${update.status.name.lowercase().replace('_', ' ')}${update.message?.let { ": $it" } ?: ""}).",
            409
          )
        }
      }

    if (target.access != null) {
      // The push went to the URL rather than the named remote, so the
      // tracking branch is moved to the pushed commit here.
      val trackingBranch = gitRepository.updateRef("refs/remotes/${target.remote}/${target.remoteBranch}")
      // HEAD is the branch just pushed, since the refspec names the current branch.
      trackingBranch.setNewObjectId(gitRepository.resolve("HEAD"))
      trackingBranch.setRefLogMessage("push", false)
      // A failure here is only logged: the push itself went through.
      when (val result = trackingBranch.forceUpdate()) {
        RefUpdate.Result.LOCK_FAILURE, RefUpdate.Result.IO_FAILURE ->
          System.err.println("Could not update ${target.remote}/${target.remoteBranch}: $result")
        else -> Unit
      }
    }

    // `git push -u`: from now on the branch knows where it belongs.
    if (!target.upstreamSet) {
      gitRepository.config.setString("branch", target.branch, "remote", target.remote)
      gitRepository.config.setString("branch", target.branch, "merge", "refs/heads/${target.remoteBranch}")
      gitRepository.config.save()
    }

    return "Pushed to ${target.remote}/${target.remoteBranch}"
  }

  private fun pushToRemote(target: Target, refSpec: RefSpec): Iterable<PushResult> =
    git.push().apply {
      setRemote(target.access?.url ?: target.remote)
      setRefSpecs(refSpec)
      // Never `force`, so a diverged remote rejects instead.
      setForce(false)
      target.access?.let { setCredentialsProvider(credentialsProvider(it)) }
    }.call()

  /**
   * Runs one network operation and turns what JGit throws into an error for
   * the user; refused credentials are told apart by the message text.
   */
  private fun <T> runGitOperation(operation: String, block: () -> T): T = try {
    block()
  } catch (e: TransportException) {
    // Lowercased, so the matches below ignore case. A null message matches nothing and counts as a
    // transport error.
    val detail = e.message.orEmpty().lowercase()
    val auth = detail.contains("auth") ||
      detail.contains("not authorized") ||
      detail.contains("permission denied")
    System.err.println("Git: the $operation failed (${e.message})")
    if (auth) {
      throw GitException(
        "GIT_AUTH",
        "The remote refused the credentials for the $operation. " +
          "Sign in to GitHub in Settings → GitHub, or load your SSH key into ssh-agent.",
        401
      )
    }
    throw GitErrors.failure(
      "GIT_TRANSPORT",
      "The $operation could not reach the remote. Check the network and the remote's address.",
      e,
      502
    )
  } catch (e: GitAPIException) {
    throw GitErrors.failure("GIT_FAILED", "The $operation did not finish. The log has the details.", e)
  }
}
