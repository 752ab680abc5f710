/*
 * Gives the tests a temporary Git repository, or a plain folder, with the VcsService they exercise
 * on it. Short JGit helpers write, read, stage and commit files, build a merge conflict, add a
 * bare origin and clone it. The service reaches the folder through lambdas that return dir, and
 * call runs its suspend methods to completion.
 */
package app.vcs

import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows

/** A temporary Git repository (or plain folder) with the service a caller would make on it. */
class TestRepo(
    val dir: Path = Files.createTempDirectory("vcs"),
    init: Boolean = true,
    model: ChatModel? = null,
    checks: DiffChecker = DiffChecker(),
) {
    val vcs = VcsService({ dir }, ChangeSetWriter { dir }, AiClient(model), checksRunner = checks)

    init {
        // Only a new repository is made here, with main as its first branch; a clone passes init
        // false but already has .git, so it still gets the identity.
        if (init) Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call().close()
        if (init || Files.exists(dir.resolve(".git"))) identify()
    }

    /**
     * Lazy, so a plain folder that never becomes a repository does not fail at construction, since
     * Git.open would throw on it.
     */
    val git: Git by lazy { Git.open(dir.toFile()) }

    /**
     * Writes name and email into this repository's own config, so commits made by JGit or by the
     * service need no global Git identity.
     */
    fun identify() = Git.open(dir.toFile()).use {
        it.repository.config.apply {
            setString("user", null, "name", "Tess Ter")
            setString("user", null, "email", "tess@example.com")
            save()
        }
    }

    fun write(path: String, text: String) {
        val file = dir.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    /**
     * Gives null, not an error, for a file that does not exist.
     */
    fun read(path: String): String? = dir.resolve(path).takeIf { Files.exists(it) }?.let { Files.readString(it) }

    /** Writes [files], stages everything and commits; the new commit's hash. */
    fun commit(message: String, vararg files: Pair<String, String>): String {
        files.forEach { (path, text) -> write(path, text) }
        git.add().addFilepattern(".").call()
        // Adding "." stages new and changed files; this second add with update set also stages
        // deletions, which the first does not.
        git.add().setUpdate(true).addFilepattern(".").call()
        return git.commit().setMessage(message).call().name
    }

    /** The text of [path] in commit [rev]. */
    fun show(rev: String, path: String): String = git.repository.let { repo ->
        org.eclipse.jgit.treewalk.TreeWalk.forPath(repo, path, repo.parseCommit(repo.resolve(rev)).tree)
            .use { String(repo.open(it.getObjectId(0)).bytes) }
    }

    /** c.txt's middle line changed one way on main and another on branch other; HEAD stays on main. */
    fun diverge() {
        // Base is the common ancestor, with c.txt's three lines, and branch other starts there
        // before main moves on.
        commit("Base", "c.txt" to "a\nb\nc\n")
        git.branchCreate().setName("other").call()
        commit("Ours", "c.txt" to "a\nOURS\nc\n")
        git.checkout().setName("other").call()
        commit("Theirs", "c.txt" to "a\nTHEIRS\nc\n")
        git.checkout().setName("main").call()
    }

    /**
     * runBlocking lets plain test code call the service's suspend methods and wait for their
     * results.
     */
    fun <T> call(block: suspend VcsService.() -> T): T = runBlocking { vcs.block() }

    /** A bare repository on a local path, added as origin. */
    fun addOrigin(): Path {
        val bare = Files.createTempDirectory("remote")
        // Bare, so pushes to its main are accepted, and its first branch is main to match the
        // repository.
        Git.init().setBare(true).setDirectory(bare.toFile()).setInitialBranch("main").call().close()
        // Added through the service's own addRemote, so origin is set up and checked the same way
        // a user's remote is.
        call { addRemote("origin", bare.toString()) }
        return bare
    }

    companion object {
        /** A clone of [remote], as a second developer's repository. */
        fun cloneOf(remote: Path, model: ChatModel? = null): TestRepo {
            val dir = Files.createTempDirectory("clone")
            Git.cloneRepository().setURI(remote.toString()).setDirectory(dir.toFile()).call().close()
            return TestRepo(dir, init = false, model = model)
        }
    }
}

/** Runs [block] and checks that it is refused with [operation]. */
fun refused(operation: String, block: () -> Unit): GitException =
    assertThrows<GitException>(block).also { assertEquals(operation, it.operation) }
