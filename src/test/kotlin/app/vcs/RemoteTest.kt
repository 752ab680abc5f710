/*
 * Checks the remote side of VcsService: push, commit with push, pull by fast-forward, merge or
 * rebase, the outgoing summary, finding a branch only the remote has, and fetch. Every test starts
 * from one local commit and an empty bare origin. A second clone of that origin acts as another
 * developer whose pushes move the remote on. What actually arrived on the remote is read straight
 * from the bare repository.
 */
package app.vcs

import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.vcs.VcsRepository
import com.altatix.vcs.VcsSync
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RemoteTest {
    /**
     * Three lines in a.txt let a later test change the first line on both sides into a conflict.
     */
    private val repo = TestRepo().apply { commit("One", "a.txt" to "1\n2\n3\n") }
    /**
     * origin is added but nothing is pushed, so main has no upstream until the first push.
     */
    private val remote = repo.addOrigin()

    /** Pushes main, then a second clone of the remote, which can make the remote move on. */
    private fun published(): TestRepo {
        repo.call { push() }
        return TestRepo.cloneOf(remote)
    }

    private fun TestRepo.pushes(message: String, vararg files: Pair<String, String>) {
        commit(message, *files)
        // Plain JGit push to the clone's own origin, bypassing the service.
        git.push().call()
    }

    /**
     * Reads main straight from the bare repository; null while nothing has been pushed there.
     */
    private fun remoteHead() = Git.open(remote.toFile()).use { it.repository.resolve("main")?.name }

    @Test
    fun `the first push sets the upstream, and a remote that moved on rejects the next`() {
        val pushed = repo.call { push() }
        assertEquals("Pushed to origin/main", pushed.message)
        assertEquals("origin/main", pushed.status.upstream)
        assertEquals(pushed.status.head?.hash, remoteHead())
        TestRepo.cloneOf(remote).pushes("Theirs", "b.txt" to "b\n")
        val theirs = remoteHead()
        repo.commit("Mine", "c.txt" to "c\n")
        // Local main and origin's main have diverged, so the push is refused and the remote head
        // stays where the other clone left it.
        refused("PUSH_REJECTED") { repo.call { push() } }
        assertEquals(theirs, remoteHead())
    }

    @Test
    fun `commit with push commits and pushes, and keeps the commit when the push fails`() {
        val other = published()
        repo.write("a.txt", "one\n")
        val result = repo.call { commit(VcsCommitRequest(listOf("a.txt"), "Pushed", push = true)) }
        // The message joins the commit part, with the first 8 characters of the hash and the
        // quoted subject, to the push part.
        assertEquals("Committed ${result.hash!!.take(8)} \u201cPushed\u201d \u00b7 Pushed to origin/main", result.message)
        assertNull(result.pushError)
        assertEquals(result.hash, remoteHead())
        // The other clone pulls the pushed commit first, so its own push goes through and leaves
        // origin ahead of this repository.
        other.commit("Theirs", "b.txt" to "b\n")
        other.call { pull() }
        other.git.push().call()
        repo.write("a.txt", "two\n")
        val failed = repo.call { commit(VcsCommitRequest(listOf("a.txt"), "Not pushed", push = true)) }
        // The commit still happens and only the push fails; the failure goes into pushError while
        // the new commit stays HEAD.
        assertTrue(failed.pushError!!.startsWith("origin/main has commits this branch does not."))
        assertEquals(failed.hash, failed.status.head?.hash)
    }

    @Test
    fun `pull fast-forwards, merges, and stops at conflicts`() {
        val other = published()
        other.pushes("Theirs", "b.txt" to "b\n")
        // Only the remote moved, so the pull fast-forwards.
        assertEquals("Updated to origin/main", repo.call { pull() }.message)
        other.pushes("Theirs again", "b.txt" to "bb\n")
        repo.commit("Mine", "c.txt" to "c\n")
        // Both sides now hold a new commit on different files, so the pull makes a merge commit
        // with JGit's default merge message.
        assertEquals("Merged origin/main", repo.call { pull() }.message)
        assertEquals(listOf("Merge branch 'main' of origin into main"), repo.git.log().setMaxCount(1).call().map { it.shortMessage })
        other.git.pull().call()
        other.pushes("Theirs on a", "a.txt" to "THEIRS\n2\n3\n")
        repo.commit("Mine on a", "a.txt" to "MINE\n2\n3\n")
        // Both sides changed the first line of a.txt, so this pull stops at a conflict on that
        // file and the message counts the conflicts left.
        val conflicted = repo.call { pull() }
        assertEquals("Merged origin/main with 1 conflict to resolve", conflicted.message)
        assertEquals(listOf("a.txt"), conflicted.status.conflicting.map { it.path })
    }

    @Test
    fun `pullBranch with rebase puts local commits on top of the remote's`() {
        val other = published()
        other.pushes("Theirs", "b.txt" to "b\n")
        repo.commit("Mine", "c.txt" to "c\n")
        // Rebase mode replays Mine on top of the fetched Theirs, so history stays straight with no
        // merge commit.
        assertEquals("Rebased onto origin/main", repo.call { pullBranch(true) }.message)
        assertEquals(listOf("Mine", "Theirs", "One"), repo.git.log().call().map { it.shortMessage })
    }

    @Test
    fun `pull refuses a branch with no upstream and changes in the way`() {
        // Nothing has been pushed yet, so main has no upstream.
        refused("PULL_NO_UPSTREAM") { repo.call { pull() } }
        published().pushes("Theirs", "a.txt" to "theirs\n")
        // The incoming commit also changes a.txt, so an uncommitted edit to it makes the pull
        // refuse, and the edit stays on disk untouched.
        repo.write("a.txt", "uncommitted\n")
        refused("PULL_DIRTY") { repo.call { pull() } }
        assertEquals("uncommitted\n", repo.read("a.txt"))
    }

    @Test
    fun `outgoing lists what the remote lacks, and what blocks the push`() {
        // A repository with no remote gets a blocker that says so, not an error.
        assertEquals("This repository has no remote.", TestRepo().call { getOutgoing() }.blocker)
        val other = published()
        val mine = repo.commit("Mine", "c.txt" to "c\n")
        val outgoing = repo.call { getOutgoing() }
        assertEquals(listOf(mine), outgoing.commits.map { it.hash })
        assertEquals(listOf("c.txt"), outgoing.commits[0].paths)
        assertEquals("origin/main", outgoing.remoteBranch)
        // via is what VcsAccessProvider.Default reports here, even though origin is a local path.
        assertEquals("SSH with your keys and ssh-agent", outgoing.via)
        assertNull(outgoing.blocker)
        other.pushes("Theirs", "b.txt" to "b\n")
        // Fetches without merging, so origin/main moves on and main ends one behind.
        VcsRepository.open(repo.dir, "")!!.use { VcsSync(it, VcsAccessProvider.Default).fetch() }
        val behind = repo.call { getOutgoing() }
        assertEquals(1, behind.behind)
        assertTrue(behind.blocker!!.startsWith("origin/main has 1 commit this branch lacks."))
    }

    @Test
    fun `find a branch only the remote has, after the pull it makes`() {
        val other = published()
        other.git.checkout().setCreateBranch(true).setName("feature").call()
        other.commit("Feature", "f.txt" to "f\n")
        other.git.push().setRemote("origin").add("feature").call()
        // The branch exists only on origin; the lookup pulls it in as a local feature whose file
        // then appears on disk, and an unknown name gives null.
        assertEquals("feature", repo.call { findCurrentBranch("origin/feature") })
        assertEquals("f\n", repo.read("f.txt"))
        assertNull(repo.call { findCurrentBranch("nowhere") })
    }

    @Test
    fun `fetch brings the remote's commits into the tracking branch and merges nothing`() {
        val other = published()
        other.pushes("Theirs", "b.txt" to "b\n")
        val before = repo.git.repository.resolve("main")
        val message = VcsRepository.open(repo.dir, "")!!.use { VcsSync(it, VcsAccessProvider.Default).fetch() }
        assertEquals("Fetched origin", message)
        // The tracking ref takes the remote's head while local main stays where it was.
        assertEquals(remoteHead(), repo.git.repository.resolve("origin/main").name)
        assertEquals(before, repo.git.repository.resolve("main"))
        val lone = TestRepo().apply { commit("One", "a.txt" to "1\n") }
        // A repository without any remote is refused with NO_REMOTE.
        refused("NO_REMOTE") { VcsRepository.open(lone.dir, "")!!.use { VcsSync(it, VcsAccessProvider.Default).fetch() } }
    }
}
