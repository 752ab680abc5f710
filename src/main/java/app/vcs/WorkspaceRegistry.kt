/*
 * Keeps an in-memory set of absolute, normalized folder paths and lists those at or under a given
 * path.
 */
package app.vcs

import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArraySet

/** The folders made repositories here, in memory, in the order they were registered. */
class WorkspaceRegistry {
    /**
     * Registering the same folder twice keeps one entry, and reads walk a snapshot while another
     * thread registers.
     */
    private val folders = CopyOnWriteArraySet<Path>()

    fun register(folder: Path) {
        folders.add(folder.toAbsolutePath().normalize())
    }

    /** The registered folders at or below [path], relative to it: "" for [path] itself, "pkg/lib" below it. */
    fun names(path: Path): List<String> {
        val root = path.toAbsolutePath().normalize()
        // Path.startsWith compares whole name parts, so /a/bc does not count as under /a/b.
        return folders.filter { it.startsWith(root) }.map { root.relativize(it).joinToString("/") }
    }
}
