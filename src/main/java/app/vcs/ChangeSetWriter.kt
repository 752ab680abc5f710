/*
 * Applies a batch of changes under the workspace root one file at a time. Each file's current text
 * is compared with the text the change expected, and the file is written or deleted only on a
 * match. A mismatch goes to conflicts and an IOException goes to untouched; neither stops the rest
 * of the batch, so one Result can mix applied and skipped changes.
 */
package app.vcs

import com.altatix.codewriter.Author
import com.altatix.codewriter.FileChange
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** Writes changes into the open folder, each only where its file has not moved on since it was read. */
class ChangeSetWriter(private val workspacePath: () -> Path?) {

    /** [conflicts]: the changes whose file had moved on; [untouched]: the paths that could not be written. */
    data class Result(val conflicts: List<FileChange>, val untouched: List<String>) {
        /**
         * True only when every change was applied.
         */
        val complete: Boolean get() = conflicts.isEmpty() && untouched.isEmpty()
    }

    fun write(changes: List<FileChange>, author: Author): Result {
        // With no workspace open, nothing is written and every path is reported untouched, none as
        // a conflict.
        val root = workspacePath() ?: return Result(emptyList(), changes.map { it.path })
        val conflicts = mutableListOf<FileChange>()
        val untouched = mutableListOf<String>()
        for (change in changes) {
            val file = root.resolve(change.path)
            try {
                // Read as VcsService reads it: CRLF as LF, null when there is no regular file.
                val current = if (Files.isRegularFile(file)) Files.readString(file).replace("\r\n", "\n") else null
                // Both null means the file is still absent, so the change may create it; an
                // expected null with a file now on disk is a conflict.
                if (current != change.expected) {
                    conflicts += change
                    continue
                }
                val next = change.next
                if (next == null) {
                    Files.deleteIfExists(file)
                } else {
                    // Missing parent folders are created first, so a change can add a file in a
                    // new folder.
                    file.parent?.let { Files.createDirectories(it) }
                    Files.writeString(file, next)
                }
            } catch (e: IOException) {
                System.err.println("$author change to ${change.path} not written: ${e.message}")
                untouched += change.path
            }
        }
        return Result(conflicts, untouched)
    }
}
