/*
 * Renders VcsDiffResponse values as readable text. formatDiff turns one file into a header and
 * unified-diff hunks, taking line text by position from the file's full base and head texts at its
 * edits' 1-based starts. summarize renders every file, keeps as many as fit within the length cap,
 * and names the rest with their status and either their reason or their line counts.
 */
package app.vcs

import com.altatix.client.response.LineEditResponse
import com.altatix.client.response.vcs.VcsDiffResponse

/**
 * Formats changed files into a readable summary of the change (like a PR diff). It is not meant to be
 * applied as a patch. Hunk headers carry line numbers taken from the files' line edits.
 */
object DiffSummarizer {

    /**
     * @param maxLength cap on the formatted output. Files that would exceed it are named (with their problem)
     * but not shown inline; within the cap, files appear smallest-diff-first.
     */
    fun summarize(responses: List<VcsDiffResponse>, maxLength: Int = 60_000): String {
        // Sorting by formatted length fits as many files as possible under the cap. Null diffs
        // sort as 0 but always end up in the not-shown list.
        val formatted = responses.map { it to formatDiff(it) }.sortedBy { it.second?.length ?: 0 }
        val inline = mutableListOf<String>()
        val truncated = mutableListOf<String>()
        // Counts characters of inlined diffs only.
        var total = 0
        for ((response, diff) in formatted) {
            if (diff == null) {
                // A file marked both binary and too large is reported as binary.
                val why = if (response.binary) "binary" else "too large to show"
                truncated += "${response.path} (${response.status}, $why)"
                continue
            }
            // Diffs come in ascending length and total only grows, so after the first miss every
            // later text diff also misses. The cap counts diff text only, so joining newlines and
            // the not-shown list can push the output past maxLength.
            if (total + diff.length <= maxLength) {
                inline += diff
                total += diff.length
            } else {
                // Sums line counts from the edits, since this file's formatted text is not shown.
                val add = response.edits.sumOf { it.headLines }
                val del = response.edits.sumOf { it.baseLines }
                truncated += "${response.path} (${response.status}, +$add −$del lines)"
            }
        }
        // Inlined diffs follow in ascending length, each ending in a newline, then the not-shown
        // list; trimEnd drops the final newline.
        return buildString {
            for (d in inline) appendLine(d)
            if (truncated.isNotEmpty()) {
                appendLine("Not shown here (named only; their diffs did not fit or are not text):")
                for (t in truncated) appendLine("- $t")
            }
        }.trimEnd()
    }

    /**
     * A PR-style unified diff for one file: edit order is preserved, adjacent edits within 6 lines
     * merge into one hunk, each hunk carries up to 3 unchanged context lines with
     * `-start,count +start,count` headers, and no-newline-at-end-of-file is marked when a side's final
     * line lacks its terminator. Returns null for binary / too-large files (those have no hunks to show).
     */
    fun formatDiff(file: VcsDiffResponse): String? {
        // The null return is what sends a file to summarize's not-shown list.
        if (file.binary || file.tooLarge) return null
        // splitLines turns "a\nb\n" into [a, b]; a null side, as for an added or deleted file, has
        // no lines.
        val baseLines = file.base?.let { splitLines(it) } ?: emptyList()
        val headLines = file.head?.let { splitLines(it) } ?: emptyList()
        // A missing or empty side counts as terminated, so it never gets the no-newline marker.
        val baseNewline = file.base.isNullOrEmpty() || file.base!!.endsWith("\n")
        val headNewline = file.head.isNullOrEmpty() || file.head!!.endsWith("\n")

        return buildString {
            appendLine("### ${file.path} (${file.status})")
            // With no edits, no hunks are built and the text is only the header and this note.
            if (file.edits.isEmpty()) appendLine("(no line changes)")
            // Group edits into hunks: order preserved, ≤6 unchanged lines between neighbours → same hunk.
            val hunks = mutableListOf<MutableList<LineEditResponse>>()
            for (edit in file.edits) {
                val current = hunks.lastOrNull()
                val last = current?.last()
                // The gap is measured on the head side only. Example: an edit at head 10 with 2
                // lines ends before 12, so a next edit at 18 leaves a gap of 6 and joins this
                // hunk. Six is two 3-line contexts meeting.
                if (last != null && edit.headStart - (last.headStart + last.headLines) <= 2 * 3) {
                    current!!.add(edit)
                } else {
                    hunks += mutableListOf(edit)
                }
            }
            for (hunk in hunks) {
                val firstEdit = hunk.first()
                val lastEdit = hunk.last()
                val context = minOf(3, firstEdit.baseStart - 1, firstEdit.headStart - 1)
                    .coerceAtLeast(0)
                val baseStart = firstEdit.baseStart - context
                val headStart = firstEdit.headStart - context
                // Trailing context stops 3 lines past the last base edit or at the end of base,
                // whichever comes first.
                val baseEnd = minOf(baseLines.size, lastEdit.baseStart + lastEdit.baseLines - 1 + 3)
                var baseCount = 0
                var headCount = 0
                val body = StringBuilder()
                // b and h are 1-based cursors into base and head; baseCount and headCount feed the
                // hunk header.
                var b = baseStart
                var h = headStart
                for (edit in hunk) {
                    // Context lines advance both sides together. Positions are 1-based, hence the
                    // b - 1 index.
                    while (b < edit.baseStart && h < edit.headStart) { // unchanged context before this edit
                        // A position past the end of a text prints as an empty line rather than
                        // throwing. The end flags mark the side's last line, for the no-newline
                        // marker.
                        appendDiffLine(body, baseNewline, headNewline, ' ', baseLines.getOrNull(b - 1) ?: "", b == baseLines.size, h == headLines.size)
                        b++; h++
                        baseCount++; headCount++
                    }
                    repeat(edit.baseLines) { // removed lines (base side)
                        // A removed line exists only in base, so it can only end the base side.
                        appendDiffLine(body, baseNewline, headNewline, '-', baseLines.getOrNull(b - 1) ?: "", b == baseLines.size, false)
                        b++
                        baseCount++
                    }
                    repeat(edit.headLines) { // added lines (head side)
                        appendDiffLine(body, baseNewline, headNewline, '+', headLines.getOrNull(h - 1) ?: "", false, h == headLines.size)
                        h++
                        headCount++
                    }
                }
                while (b <= baseEnd && h <= headLines.size) { // trailing context
                    appendDiffLine(body, baseNewline, headNewline, ' ', baseLines.getOrNull(b - 1) ?: "", b == baseLines.size, h == headLines.size)
                    b++; h++
                    baseCount++; headCount++
                }
                // Git convention: when a hunk range is empty, the start is the line BEFORE the insertion point.
                val ps = if (baseCount == 0) baseStart - 1 else baseStart
                val pt = if (headCount == 0) headStart - 1 else headStart
                appendLine("@@ -$ps,$baseCount +$pt,$headCount @@")
                append(body)
            }
        }.trimEnd()
    }

    // Split content into lines, ignoring one trailing newline.
    private fun splitLines(content: String): List<String> =
        if (content.isEmpty()) emptyList() else content.removeSuffix("\n").split('\n')

    // One diff line, plus the git no-newline marker when the side's final line has no terminator.
    private fun appendDiffLine(
        sb: StringBuilder, baseNewline: Boolean, headNewline: Boolean,
        prefix: Char, text: String, baseAtEnd: Boolean, headAtEnd: Boolean,
    ) {
        sb.append(prefix).append(text).append('\n')
        // A context line that ends both sides gets a single marker, even when both sides lack the
        // newline.
        if ((baseAtEnd && !baseNewline) || (headAtEnd && !headNewline)) {
            sb.append("\\ No newline at end of file").append('\n')
        }
    }
}
