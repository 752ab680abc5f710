/*
 * Computes line edits between two strings with JGit's histogram algorithm. Both texts are encoded
 * as UTF-8 and lines are compared exactly, whitespace included. JGit's 0-based edit ranges are
 * shifted to 1-based starts, with lengths copied: base "a\nb\n" against head "a\nc\n" gives
 * LineEdit(2, 1, 2, 1).
 */
package app.vcs

import com.altatix.git.LineEdit
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator

/** Line edits between two texts, found with JGit's histogram diff. */
object LineDiff {
    /**
     * Built once and reused for every call.
     */
    private val algorithm = DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM)

    /**
     * Starts are 1-based. An insertion (baseLines 0) has baseStart at the base line before which
     * its head lines go; a deletion (headLines 0) has headStart at the head line that follows it.
     */
    fun diff(base: String, head: String): List<LineEdit> =
        algorithm.diff(
            RawTextComparator.DEFAULT,
            RawText(base.toByteArray(Charsets.UTF_8)),
            RawText(head.toByteArray(Charsets.UTF_8)),
        ).map { LineEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }
}
