/*
 * Tests reading and resolving conflicts on a TestRepo. merged builds a merge on main that leaves
 * three conflicts: a text file whose sides differ in two places and agree in a third, a binary
 * file, and a file deleted on main but changed on other. The tests check getConflicts' labels,
 * commits and segments, the binary and deleted cases, and the labels during a rebase. They also
 * check resolveConflict with merged text or a chosen side, and that refused inputs leave all three
 * conflicts in place.
 */
package app.vcs

import com.altatix.client.request.vcs.VcsResolveRequest
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConflictTest {
    private val repo = TestRepo()

    /** main and other both change c.txt (three times) and bin.dat; main deletes d.txt, which other changes. */
    private fun merged() {
        // c.txt has seven lines. bin.dat begins with a NUL character, and the tests expect it to
        // be treated as binary.
        repo.commit("Base", "c.txt" to "1\na\n2\nb\n3\nc\n4\n", "bin.dat" to "\u0000base", "d.txt" to "d\n")
        repo.git.branchCreate().setName("other").call()
        Files.delete(repo.dir.resolve("d.txt"))
        // Ours turns a into A1, b into B and c into "c  x"; theirs below turns them into A2, B and
        // "c x", and also changes d.txt, which ours deleted.
        repo.commit("Ours", "c.txt" to "1\nA1\n2\nB\n3\nc  x\n4\n", "bin.dat" to "\u0000ours")
        repo.git.checkout().setName("other").call()
        repo.commit("Theirs", "c.txt" to "1\nA2\n2\nB\n3\nc x\n4\n", "bin.dat" to "\u0000theirs", "d.txt" to "dd\n")
        repo.git.checkout().setName("main").call()
        // The merge stops with conflicts in the working tree rather than throwing, which every
        // test here reads.
        repo.git.merge().include(repo.git.repository.resolve("other")).call()
    }

    @Test
    fun `a text conflict has its sides, their commits and the segments in file order`() {
        merged()
        val conflict = repo.call { getConflicts("c.txt") }
        assertEquals("both-modified", conflict.reason)
        assertEquals(listOf("main", "other"), listOf(conflict.ours.label, conflict.theirs.label))
        assertEquals(listOf("Ours"), conflict.ours.commits.map { it.subject })
        assertEquals(listOf("Theirs"), conflict.theirs.commits.map { it.subject })
        val segments = conflict.segments.map { listOf(it.kind, it.conflictId, it.resolution, it.text, it.ours, it.theirs, it.base) }
        // B is the same change on both sides, so it joins the lines around it. "c  x" and "c x"
        // differ only in spacing, so that conflict is marked whitespace and its text comes from
        // ours.
        assertEquals(
            listOf(
                listOf("same", null, null, "1\n", null, null, null),
                listOf("conflict", 0, null, null, "A1\n", "A2\n", "a\n"),
                // The same change on both sides is no conflict.
                listOf("same", null, null, "2\nB\n3\n", null, null, null),
                listOf("conflict", 1, "whitespace", "c  x\n", "c  x\n", "c x\n", "c\n"),
                listOf("same", null, null, "4\n", null, null, null),
            ),
            segments,
        )
    }

    @Test
    fun `a binary conflict, a deleted side, and a path not in conflict`() {
        merged()
        val binary = repo.call { getConflicts("bin.dat") }
        assertTrue(binary.binary)
        assertTrue(binary.segments.isEmpty())
        val deleted = repo.call { getConflicts("d.txt") }
        // main deleted d.txt, so the deletion is on our side.
        assertEquals("deleted-by-us", deleted.reason)
        assertTrue(deleted.ours.deleted)
        assertFalse(deleted.theirs.deleted)
        refused("NOT_CONFLICTED") { repo.call { getConflicts("nothing.txt") } }
    }

    @Test
    fun `during a rebase the sides are the branch rebased onto and your commit`() {
        repo.diverge()
        repo.git.checkout().setName("other").call()
        repo.git.rebase().setUpstream("main").call()
        val conflict = repo.call { getConflicts("c.txt") }
        // During a rebase, ours is the branch being rebased onto and theirs is the commit being
        // replayed.
        assertEquals("main (the branch you rebase onto)", conflict.ours.label)
        assertEquals("your commit other", conflict.theirs.label)
    }

    @Test
    fun `resolve with merged text, with a binary side and with a deleted side`() {
        merged()
        val text = repo.call { resolveConflict(VcsResolveRequest("c.txt", text = "1\nmerged\n4\n")) }
        // Three files were in conflict and one is now resolved, hence "2 left".
        assertEquals("Resolved c.txt \u00b7 2 left", text.message)
        assertEquals("1\nmerged\n4\n", repo.read("c.txt"))
        assertEquals(listOf("bin.dat", "d.txt"), text.status.conflicting.map { it.path })
        // Choosing theirs for a binary file writes theirs' bytes as they stand.
        repo.call { resolveConflict(VcsResolveRequest("bin.dat", side = "theirs")) }
        assertArrayEquals("\u0000theirs".toByteArray(), Files.readAllBytes(repo.dir.resolve("bin.dat")))
        // Choosing ours, which deleted d.txt, removes the file and settles the last conflict,
        // after which nothing blocks a commit.
        val last = repo.call { resolveConflict(VcsResolveRequest("d.txt", side = "ours")) }
        assertEquals("Resolved d.txt \u00b7 every conflict is settled", last.message)
        assertFalse(Files.exists(repo.dir.resolve("d.txt")))
        assertEquals(null, last.status.commitBlocked)
    }

    @Test
    fun `resolve refuses markers, and both or neither of text and side`() {
        merged()
        refused("RESOLVE_MARKERS") { repo.call { resolveConflict(VcsResolveRequest("c.txt", text = "<<<<<<< ours\nx\n")) } }
        refused("RESOLVE_HOW") { repo.call { resolveConflict(VcsResolveRequest("c.txt", text = "x\n", side = "ours")) } }
        refused("RESOLVE_HOW") { repo.call { resolveConflict(VcsResolveRequest("c.txt")) } }
        // Each refused call changed nothing: all three conflicts remain.
        assertEquals(3, repo.call { getStatus() }.conflicting.size)
    }
}
