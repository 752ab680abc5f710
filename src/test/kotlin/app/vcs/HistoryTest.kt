/*
 * Checks the history and branch side of VcsService against real JGit repositories: the commit log
 * with its filters and paging, commit detail, branch listing, checkout, branch creation, remotes,
 * and finishing or aborting a merge or rebase. Each test builds its own history through TestRepo
 * and calls the service through repo.call. It then compares the result with what JGit reads back
 * from disk. Refusals are checked by the operation code of the GitException, through refused, not
 * by message text.
 */
package app.vcs

import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsLogRequest
import java.time.Instant
import java.time.ZoneOffset
import org.eclipse.jgit.lib.PersonIdent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryTest {
    /**
     * JUnit makes a new instance for every test method by default, so each test gets a fresh
     * temporary repository.
     */
    private val repo = TestRepo()

    /** Three commits: an old one, one with a body under src/, and one by Bob. */
    private fun history(): List<String> {
        repo.write("README", "hi\n")
        repo.git.add().addFilepattern(".").call()
        // Only the author date is fixed and the committer date is still the current time, so the
        // since filter can drop this commit only if it reads author dates.
        val old = PersonIdent("Tess Ter", "tess@example.com", Instant.parse("2020-01-01T00:00:00Z"), ZoneOffset.UTC)
        val c1 = repo.git.commit().setMessage("Add readme").setAuthor(old).call().name
        // The blank line splits subject from body, so the body is what the text filter and
        // getCommitDetail find; the new file has two lines, which detail reports as 2 added.
        val c2 = repo.commit("Add parser\n\nThe body names Widget.", "src/p.kt" to "fun p() = 1\nval x = 2\n")
        repo.write("b.txt", "b\n")
        repo.git.add().addFilepattern(".").call()
        val c3 = repo.git.commit().setMessage("Fix parser bug").setAuthor("Bob", "bob@example.org").call().name
        return listOf(c1, c2, c3)
    }

    private fun subjects(request: VcsLogRequest) = repo.call { getLog(request) }.commits.map { it.subject }

    @Test
    fun `log is newest first with ref chips, and paged`() {
        val (c1, c2, c3) = history()
        // Tags the oldest commit so that its chip comes back with kind tag.
        repo.git.tag().setName("v1").setObjectId(repo.git.repository.parseCommit(repo.git.repository.resolve(c1))).call()
        // Writes the remote-tracking ref straight into the repository with no remote configured,
        // so the middle commit gets a remote chip without any fetch.
        repo.git.repository.updateRef("refs/remotes/origin/main").apply { setNewObjectId(repo.git.repository.resolve(c2)) }.forceUpdate()
        val log = repo.call { getLog(VcsLogRequest()) }
        assertEquals(listOf(c3, c2, c1), log.commits.map { it.hash })
        assertEquals(listOf("main:local:true"), log.commits[0].refs.map { "${it.name}:${it.kind}:${it.current}" })
        assertEquals(listOf("origin/main:remote"), log.commits[1].refs.map { "${it.name}:${it.kind}" })
        assertEquals(listOf("v1:tag"), log.commits[2].refs.map { "${it.name}:${it.kind}" })
        assertEquals(c3, log.head)
        // Three commits with a page of two: the first page holds the two newest and reports
        // hasMore, and the page at offset 2 holds the last one and reports none left.
        val first = repo.call { getLog(VcsLogRequest(limit = 2)) }
        assertEquals(listOf(c3, c2), first.commits.map { it.hash })
        assertTrue(first.hasMore)
        val second = repo.call { getLog(VcsLogRequest(limit = 2, offset = 2)) }
        assertEquals(listOf(c1), second.commits.map { it.hash })
        assertFalse(second.hasMore)
        // Checking out a hash detaches HEAD at the middle commit, so that commit, second in the
        // log, now lists a HEAD chip of kind head ahead of its other refs.
        repo.git.checkout().setName(c2).call()
        assertEquals("HEAD:head", repo.call { getLog(VcsLogRequest()) }.commits[1].refs[0].let { "${it.name}:${it.kind}" })
    }

    @Test
    fun `log filters by text, pattern, author, since, path and branch`() {
        history()
        // Lowercase "widget" occurs only as "Widget" in the middle commit's body, so the text
        // filter searches the whole message and ignores case unless matchCase is set.
        assertEquals(listOf("Add parser"), subjects(VcsLogRequest(text = "widget")))
        assertEquals(emptyList<String>(), subjects(VcsLogRequest(text = "widget", matchCase = true)))
        // The anchored lowercase pattern still matches "Fix parser bug", so regex mode also
        // ignores case by default.
        assertEquals(listOf("Fix parser bug"), subjects(VcsLogRequest(text = "^fix", regex = true)))
        // An unbalanced parenthesis comes back as a BAD_PATTERN refusal, not as a raw pattern
        // error.
        refused("BAD_PATTERN") { subjects(VcsLogRequest(text = "(", regex = true)) }
        assertEquals(listOf("Fix parser bug"), subjects(VcsLogRequest(author = "bob")))
        val since = Instant.parse("2021-01-01T00:00:00Z").toEpochMilli()
        // The cut-off lies after the first commit's author date and before now, so only the two
        // newer commits remain, newest first.
        assertEquals(listOf("Fix parser bug", "Add parser"), subjects(VcsLogRequest(since = since)))
        assertEquals(listOf("Add parser"), subjects(VcsLogRequest(paths = listOf("src/"))))
        // HEAD~2 is the first commit, so branch old holds only it, and the branch filter walks
        // from that tip.
        repo.git.branchCreate().setName("old").setStartPoint("HEAD~2").call()
        assertEquals(listOf("Add readme"), subjects(VcsLogRequest(branch = "old")))
        refused("NO_BRANCH") { subjects(VcsLogRequest(branch = "nope")) }
    }

    @Test
    fun `commit detail has body, parents and the files with their line counts`() {
        val (c1, c2) = history()
        val detail = repo.call { getCommitDetail(c2) }
        // The body comes without the subject and the blank line before it.
        assertEquals("The body names Widget.", detail.body)
        assertEquals(listOf(c1), detail.parents)
        // The new two-line file flattens to status added with 2 lines added and 0 removed.
        assertEquals(listOf("src/p.kt:added:2:0"), detail.files.map { "${it.path}:${it.status}:${it.added}:${it.removed}" })
        // A hash that is not in the repository is refused with NO_COMMIT.
        refused("NO_COMMIT") { repo.call { getCommitDetail("deadbeef") } }
    }

    @Test
    fun `branches lists local and remote-tracking ones with ahead and behind`() {
        repo.commit("One", "a.txt" to "1\n")
        // The first push through the service sets origin/main as upstream; the commit after it is
        // never pushed, so main ends one ahead and none behind.
        repo.addOrigin()
        repo.call { push() }
        repo.commit("Two", "a.txt" to "2\n")
        repo.git.branchCreate().setName("feature").call()
        val branches = repo.call { getBranches() }
        assertEquals("main", branches.current)
        // Local branches come sorted by name, and feature, made at HEAD without a checkout, is not
        // current.
        assertEquals(listOf("feature:false", "main:true"), branches.local.map { "${it.name}:${it.current}" })
        val main = branches.local.single { it.name == "main" }
        assertEquals(listOf("origin/main", 1, 0), listOf(main.upstream, main.ahead, main.behind))
        // Only main was pushed, so origin/main is the only remote-tracking branch.
        assertEquals(listOf("origin/main"), branches.remote.map { it.name })
    }

    @Test
    fun `checkout of a local branch, of a remote one, and its refusals`() {
        repo.commit("One", "a.txt" to "1\n")
        repo.git.branchCreate().setName("feature").call()
        assertEquals("Checked out feature", repo.call { checkout("feature") }.message)
        repo.commit("Feature", "a.txt" to "feature\n")
        repo.call { checkout("main") }
        repo.addOrigin()
        // feature is pushed, then deleted locally with force because main lacks its commit, so
        // only origin/feature still has it.
        repo.git.push().setRemote("origin").add("feature").call()
        repo.git.branchDelete().setBranchNames("feature").setForce(true).call()
        // Checking out a remote-tracking branch makes a local feature that tracks it and switches
        // to it.
        val result = repo.call { checkout("origin/feature") }
        assertEquals("feature", result.status.branch)
        assertEquals("origin/feature", result.status.upstream)
        refused("NO_BRANCH") { repo.call { checkout("nope") } }
        // HEAD is now on feature, where a.txt differs from main, so an uncommitted edit to it
        // blocks the switch with CHECKOUT_CONFLICT.
        repo.write("a.txt", "local edit\n")
        refused("CHECKOUT_CONFLICT") { repo.call { checkout("main") } }
    }

    @Test
    fun `create a branch at HEAD or at a revision, and its refusals`() {
        val first = repo.commit("One", "a.txt" to "1\n")
        repo.commit("Two", "a.txt" to "2\n")
        // Surrounding spaces are trimmed; with no from the branch is made at HEAD, and with no
        // checkout the current branch stays main.
        val made = repo.call { createBranch(VcsBranchRequest(" b1 ")) }
        assertEquals("Made b1", made.message)
        assertEquals("main", made.status.branch)
        assertEquals(repo.git.repository.resolve("HEAD"), repo.git.repository.resolve("b1"))
        // An eight-character prefix of the first hash is enough for from, and checkout switches to
        // the new branch at that commit.
        val moved = repo.call { createBranch(VcsBranchRequest("b2", from = first.take(8), checkout = true)) }
        assertEquals("Made and checked out b2", moved.message)
        assertEquals(first, moved.status.head?.hash)
        // Git ref names may not hold two dots in a row, so this is refused as BAD_BRANCH.
        refused("BAD_BRANCH") { repo.call { createBranch(VcsBranchRequest("a..b")) } }
        refused("BRANCH_EXISTS") { repo.call { createBranch(VcsBranchRequest("b1")) } }
    }

    @Test
    fun `add a remote, and the names and urls it refuses`() {
        repo.commit("One", "a.txt" to "1\n")
        val added = repo.call { addRemote("upstream", "/srv/repo.git") }
        assertEquals("upstream", added.status.remote)
        assertEquals("/srv/repo.git", repo.git.repository.config.getString("remote", "upstream", "url"))
        // A slash in the name, a name already taken and a space in the URL are each refused with
        // their own code.
        refused("REMOTE_NAME") { repo.call { addRemote("a/b", "/srv/x.git") } }
        refused("REMOTE_EXISTS") { repo.call { addRemote("upstream", "/srv/x.git") } }
        refused("REMOTE_URL") { repo.call { addRemote("other", "/srv/my repo.git") } }
    }

    @Test
    fun `abort a merge stopped at a conflict, and with nothing to abort`() {
        repo.diverge()
        // Both branches changed the middle line of c.txt, so this merge stops at a conflict and
        // leaves the repository in the merging state.
        repo.git.merge().include(repo.git.repository.resolve("other")).call()
        assertEquals("merging", repo.call { getStatus() }.state)
        val aborted = repo.call { abortMerge() }
        assertEquals("normal", aborted.status.state)
        // The abort restores main's own version of c.txt.
        assertEquals("a\nOURS\nc\n", repo.read("c.txt"))
        // With no merge in progress there is nothing to abort.
        refused("NOTHING_TO_ABORT") { repo.call { abortMerge() } }
    }

    @Test
    fun `complete a rebase once its conflict is resolved and staged`() {
        repo.diverge()
        repo.git.checkout().setName("other").call()
        // Replaying Theirs onto main conflicts on c.txt and stops part way through the rebase.
        repo.git.rebase().setUpstream("main").call()
        assertEquals("rebasing", repo.call { getStatus() }.state)
        repo.write("c.txt", "a\nBOTH\nc\n")
        repo.git.add().addFilepattern("c.txt").call()
        // Once the resolved file is staged, completeMerge continues the stopped rebase and makes
        // no merge commit.
        val done = repo.call { completeMerge() }
        assertEquals("Rebase finished", done.message)
        assertEquals("normal", done.status.state)
        // The rebased Theirs sits on Ours, which sits on Base, in one straight line.
        assertEquals(listOf("Theirs", "Ours", "Base"), repo.git.log().setMaxCount(3).call().map { it.shortMessage })
    }
}
