/*
 * Runs a three-way line merge through JGit's histogram diff and turns the chunks into a flat list
 * of segments. Chunks are read in order. Agreeing text collects in one shared builder, and
 * conflict sides collect in a pending conflict. The two local flush functions emit these only when
 * a chunk of the other kind starts or the loop ends. Conflicts whose sides match get a resolution
 * and ready text.
 */
package app.vcs

import com.altatix.client.response.vcs.VcsSegmentResponse
import org.eclipse.jgit.diff.DiffAlgorithm
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.merge.MergeAlgorithm
import org.eclipse.jgit.merge.MergeChunk

object ConflictMerger {

    private val whitespaceRegex = Regex("\\s+")

    fun merge(base: String?, ours: String, theirs: String): List<VcsSegmentResponse> {
        // A null base merges as empty text, so both sides' lines count as added against nothing.
        val baseRaw = RawText((base ?: "").toByteArray(Charsets.UTF_8))
        val ourRaw = RawText(ours.toByteArray(Charsets.UTF_8))
        val theirRaw = RawText(theirs.toByteArray(Charsets.UTF_8))
        val merger = MergeAlgorithm(
            DiffAlgorithm.getAlgorithm(DiffAlgorithm.SupportedAlgorithm.HISTOGRAM),
        )
        val chunks = merger.merge(RawTextComparator.DEFAULT, baseRaw, ourRaw, theirRaw)
        // The order must match the base, ours, theirs arguments of merge, since
        // chunk.sequenceIndex indexes into this list.
        val texts = listOf(baseRaw, ourRaw, theirRaw)
        val segments = mutableListOf<VcsSegmentResponse>()
        val unchanged = StringBuilder()
        var conflict: PendingConflict? = null

        fun flushUnchanged() {
            if (unchanged.isNotEmpty()) {
                segments += VcsSegmentResponse(kind = "same", text = unchanged.toString())
                unchanged.clear()
            }
        }

        fun flushConflict() {
            val pending = conflict ?: return
            // The id is the number of conflicts already emitted, so ids run 0, 1, 2 in output
            // order.
            segments += pending.toSegment(segments.count { it.kind == "conflict" }, base != null)
            conflict = null
        }

        for (chunk in chunks) {
            when (chunk.conflictState) {
                MergeChunk.ConflictState.NO_CONFLICT -> {
                    flushConflict()
                    unchanged.append(texts[chunk.sequenceIndex].getString(chunk.begin, chunk.end, false))
                }
                // A conflict's first range closes any earlier conflict and any pending agreed
                // text, so back-to-back conflicts stay separate segments; later ranges of the same
                // conflict fill in the other sides.
                MergeChunk.ConflictState.FIRST_CONFLICTING_RANGE -> {
                    flushConflict()
                    flushUnchanged()
                    conflict = PendingConflict().also {
                        it.set(chunk.sequenceIndex, texts[chunk.sequenceIndex].getString(chunk.begin, chunk.end, false))
                    }
                }
                else -> conflict?.set(chunk.sequenceIndex, texts[chunk.sequenceIndex].getString(chunk.begin, chunk.end, false))
            }
        }
        flushConflict()
        flushUnchanged()
        return segments
    }

    private class PendingConflict {
        var base = ""
        var ours = ""
        var theirs = ""

        fun set(sequenceIndex: Int, text: String) {
            when (sequenceIndex) {
                0 -> base = text
                1 -> ours = text
                else -> theirs = text
            }
        }

        fun toSegment(id: Int, showBase: Boolean): VcsSegmentResponse {
            val resolution = when {
                ours == theirs -> "identical"
                // Runs of whitespace collapse to one space before comparing, so "a  b\n" and "a b"
                // resolve as whitespace.
                ours.replace(whitespaceRegex, " ").trim() == theirs.replace(whitespaceRegex, " ").trim() -> "whitespace"
                else -> null
            }
            return VcsSegmentResponse(
                kind = "conflict",
                text = if (resolution != null) ours else null,
                ours = ours,
                theirs = theirs,
                base = if (showBase) base else null,
                conflictId = id,
                resolution = resolution,
            )
        }
    }
}
