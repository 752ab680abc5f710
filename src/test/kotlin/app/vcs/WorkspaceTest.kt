/*
 * Checks the working-tree side of VcsService: status, per-file diffs, making a repository,
 * committing whole files or all but chosen line edits, amend, undo and rollback. Each test starts
 * from one commit, First, holding a two-line a.txt and b.txt. A line edit is four numbers that fit
 * a base start and count followed by a new start and count.
 */
package app.vcs

import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.response.LineEditResponse
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkspaceTest {
    private val repo = TestRepo().apply { commit("First", "a.txt" to "one\ntwo\n", "b.txt" to "bee\n") }

    @Test
    fun `status lists changes with their line counts, and a plain folder is no repository`() {
        // Line two is replaced and a third line is added, which gives 2 lines added and 1 removed.
        repo.write("a.txt", "one\n2\nthree\n")
        // An untracked file lands in unversioned, not in changes.
        repo.write("new.txt", "n\n")
        val status = repo.call { getStatus() }
        assertTrue(status.isRepository)
        assertEquals("main", status.branch)
        assertEquals("First", status.head?.subject)
        assertEquals(listOf("a.txt:modified:2:1"), status.changes.map { "${it.path}:${it.status}:${it.added}:${it.removed}" })
        assertEquals(listOf("new.txt"), status.unversioned.map { it.path })
        // A temporary folder with no .git reports that it is no repository instead of failing.
        assertFalse(TestRepo(init = false).call { getStatus() }.isRepository)
    }

    @Test
    fun `diff of a modified, an added and an unversioned file`() {
        repo.write("a.txt", "one\nTWO\n")
        val modified = repo.call { getDiff("a.txt") }
        assertEquals("modified", modified.status)
        // base is the committed text that the edits are measured against.
        assertEquals("one\ntwo\n", modified.base)
        assertEquals(listOf(LineEditResponse(2, 1, 2, 1)), modified.edits)
        repo.write("c.txt", "c\n")
        // Staged but never committed, so it counts as added.
        repo.git.add().addFilepattern("c.txt").call()
        assertEquals("added", repo.call { getDiff("c.txt") }.status)
        repo.write("d.txt", "d\n")
        val unversioned = repo.call { getDiff("d.txt") }
        assertEquals("unversioned", unversioned.status)
        assertEquals(listOf(LineEditResponse(1, 0, 1, 1)), unversioned.edits)
    }

    @Test
    fun `init makes a plain folder a repository and leaves one inside a repository alone`() {
        val plain = TestRepo(init = false)
        val made = plain.call { initWorkspace() }
        assertTrue(made.message.startsWith("Made this folder a Git repository"), made.message)
        assertTrue(made.status.isRepository)
        // A folder inside this repository is found to be in it already, and no nested .git is
        // made.
        val inside = TestRepo(Files.createDirectories(repo.dir.resolve("sub")), init = false)
        assertEquals("This folder is already in a Git repository", inside.call { initWorkspace() }.message)
        assertFalse(Files.exists(inside.dir.resolve(".git")))
    }

    @Test
    fun `commit takes the checked files whole`() {
        repo.write("a.txt", "one\n2\n")
        repo.write("b.txt", "B\n")
        // Only a.txt is checked, so b.txt's change stays uncommitted; the message quotes the
        // subject, not the body.
        val result = repo.call { commit(VcsCommitRequest(listOf("a.txt"), "Change a\n\nbody")) }
        assertTrue(result.message.startsWith("Committed ${result.hash!!.take(8)} \u201cChange a\u201d"))
        assertEquals("one\n2\n", repo.show("HEAD", "a.txt"))
        assertEquals(listOf("b.txt"), result.status.changes.map { it.path })
    }

    @Test
    fun `commit leaves out the chosen line edits, which stay on disk`() {
        repo.commit("Five", "f.txt" to "1\n2\n3\n4\n5\n")
        repo.write("f.txt", "1\nX\n3\n4\nY\n")
        val leftOut = mapOf("f.txt" to listOf(LineEditResponse(5, 1, 5, 1)))
        repo.call { commit(VcsCommitRequest(listOf("f.txt"), "Part", leftOut = leftOut)) }
        assertEquals("1\nX\n3\n4\n5\n", repo.show("HEAD", "f.txt"))
        // The working file keeps both changes, so f.txt is still listed as changed.
        assertEquals("1\nX\n3\n4\nY\n", repo.read("f.txt"))
        assertEquals(listOf("f.txt"), repo.call { getStatus() }.changes.map { it.path })
    }

    @Test
    fun `amend rewrites the last commit`() {
        repo.write("b.txt", "bee\nmore\n")
        val result = repo.call { commit(VcsCommitRequest(listOf("b.txt"), "Amended", amend = true)) }
        assertTrue(result.message.startsWith("Amended"))
        // The log holds a single commit, so First was replaced, not added to, and a.txt keeps
        // First's content.
        assertEquals(listOf("Amended"), repo.git.log().call().map { it.shortMessage })
        assertEquals("bee\nmore\n", repo.show("HEAD", "b.txt"))
        assertEquals("one\ntwo\n", repo.show("HEAD", "a.txt"))
    }

    @Test
    fun `commit refuses an empty message and no checked file`() {
        repo.write("a.txt", "x\n")
        // A message of only spaces counts as empty.
        refused("COMMIT_MESSAGE_EMPTY") { repo.call { commit(VcsCommitRequest(listOf("a.txt"), "  ")) } }
        refused("COMMIT_NOTHING") { repo.call { commit(VcsCommitRequest(emptyList(), "Msg")) } }
    }

    @Test
    fun `undo puts the last commit's changes back, and refuses once HEAD moved`() {
        val hash = repo.commit("Second", "a.txt" to "changed\n")
        // Undo takes the commit's hash; HEAD returns to First and the change stays on disk as
        // uncommitted.
        val undone = repo.call { undoCommit(hash) }
        assertEquals(listOf("a.txt"), undone.status.changes.map { it.path })
        assertEquals("First", undone.status.head?.subject)
        assertEquals("changed\n", repo.read("a.txt"))
        // HEAD is no longer that hash, so a second undo is refused.
        refused("UNDO_MOVED") { repo.call { undoCommit(hash) } }
    }

    @Test
    fun `rollback restores modified and deleted files and unstages an added one`() {
        repo.write("a.txt", "edited\n")
        Files.delete(repo.dir.resolve("b.txt"))
        repo.write("c.txt", "new\n")
        repo.git.add().addFilepattern("c.txt").call()
        val result = repo.call { rollback(listOf("a.txt", "b.txt", "c.txt")) }
        // a.txt and b.txt are restored from HEAD and counted; c.txt, staged but never committed,
        // is only unstaged and kept on disk.
        assertEquals("Rolled back 2 files \u00b7 c.txt stays on disk, no longer added", result.message)
        assertEquals("one\ntwo\n", repo.read("a.txt"))
        assertEquals("bee\n", repo.read("b.txt"))
        assertEquals("new\n", repo.read("c.txt"))
        assertTrue(result.status.changes.isEmpty())
        assertEquals(listOf("c.txt"), result.status.unversioned.map { it.path })
        // No commit is made, so there is no hash.
        assertNull(result.hash)
    }
}
