package app.vcs

import com.altatix.git.LineEdit

/**
 * Builds the text a partially-rejected change should leave behind.
 */
object LineEditApplier {

    /**
     * Whether [edit] lies within [other] on both the base and the head side.
     * An edit that changes no lines is covered only by itself.
     */
    fun covers(edit: LineEdit, other: LineEdit): Boolean =
        if (edit == other) true
        else if (edit.baseLines <= 0 && edit.headLines <= 0) false
        else {
            // The ends are exclusive. With baseStart 3 and baseLines 3, bEnd is 6.
            val bEnd = other.baseStart + other.baseLines
            val hEnd = other.headStart + other.headLines
            val inBase = if (edit.baseLines > 0) edit.baseStart >= other.baseStart &&
                edit.baseStart + edit.baseLines <= bEnd
            else other.baseStart <= edit.baseStart && edit.baseStart <= bEnd
            val inHead = if (edit.headLines > 0) edit.headStart >= other.headStart &&
                edit.headStart + edit.headLines <= hEnd
            else other.headStart <= edit.headStart && edit.headStart <= hEnd
            inBase && inHead
        }

    /** True when no edit in [edits] lacks a [covers] partner in [covering]. */
    fun allCovered(edits: Set<LineEdit>, covering: List<LineEdit>): Boolean =
        edits.all { edit -> covering.any { other -> covers(edit, other) } }

    /**
     * Writes [base] with every edit in [edits] taken from [head], except the
     * edits in [keep], which keep their base lines. An edit that contains kept
     * edits takes its head lines with those parts put back to base.
     */
    fun apply(base: String, head: String, edits: List<LineEdit>, keep: Set<LineEdit>): String {
        // Starts are 1-based, and each line keeps its newline.
        val b = splitLines(base)
        val h = splitLines(head)
        val out = StringBuilder(maxOf(base.length, head.length))
        var at = 0
        // Edits must not overlap on the base side. Otherwise at passes baseStart - 1 and subList
        // throws IllegalArgumentException.
        for (e in edits.sortedBy { it.baseStart }) {
            for (line in b.subList(at, e.baseStart - 1)) out.append(line)
            // These are kept edits lying inside e. They go back to base within e's head lines.
            val overlapping = keep.filter { it != e && covers(it, e) }
            when {
                e in keep -> for (line in b.subList(e.baseStart - 1, e.baseStart - 1 + e.baseLines)) out.append(line)
                // With baseLines 0, head lines are inserted before base line baseStart.
                overlapping.isEmpty() -> for (line in h.subList(e.headStart - 1, e.headStart - 1 + e.headLines)) out.append(line)
                else -> appendHunk(out, b, h, e, overlapping)
            }
            // Continue copying base after e's replaced lines.
            at = e.baseStart - 1 + e.baseLines
        }
        for (line in b.subList(at, b.size)) out.append(line)
        return out.toString()
    }

    /**
     * Writes the head lines of [edit], with the base lines of each kept edit
     * it contains in place of that edit's head lines.
     */
    private fun appendHunk(
        out: StringBuilder,
        base: List<String>,
        head: List<String>,
        edit: LineEdit,
        overlapping: List<LineEdit>,
    ) {
        // end is exclusive and at is 1-based, hence head[at - 1].
        val end = edit.headStart + edit.headLines
        var at = edit.headStart
        for (other in overlapping.sortedWith(compareBy(LineEdit::headStart).thenBy(LineEdit::baseStart))) {
            while (at < minOf(other.headStart, end)) out.append(head[at++ - 1])
            if (other.baseLines > 0) for (i in other.baseStart - 1 until other.baseStart - 1 + other.baseLines) out.append(base[i])
            at = maxOf(at, minOf(other.headStart + other.headLines, end))
        }
        while (at < end) out.append(head[at++ - 1])
    }

    /**
     * Splits after each newline. "a\nb" gives ["a\n", "b"], and empty text gives an empty list.
     */
    private fun splitLines(text: String): MutableList<String> {
        val lines = mutableListOf<String>()
        var from = 0
        while (from < text.length) {
            val nl = text.indexOf('\n', from)
            val to = if (nl < 0) text.length else nl + 1
            lines.add(text.substring(from, to))
            from = to
        }
        return lines
    }
}
