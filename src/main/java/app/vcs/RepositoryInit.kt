/*
 * Creates a Git repository in a folder through JGit, unless the folder already belongs to one.
 */
package app.vcs

import java.nio.file.Path
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

object RepositoryInit {
    /** Makes [folder] a Git repository; false, with nothing made, when it already lies in a worktree. */
    fun create(folder: Path): Boolean {
        // findGitDir walks up through the parents, so a folder inside an existing worktree is
        // refused.
        if (FileRepositoryBuilder().findGitDir(folder.toFile()).gitDir != null) return false
        // The Git handle is closed at once; only the files written to disk remain.
        Git.init().setDirectory(folder.toFile()).call().close()
        return true
    }
}
