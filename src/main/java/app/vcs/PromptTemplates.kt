package app.vcs

import com.altatix.vcs.CommitStyle

/** Prompts sent to the model for commit messages and merge conflicts. */
object PromptTemplates {

    /**
     * Interpolation runs before trimIndent, so every line of examplesBlock carries the template's
     * indent for trimIndent to strip.
     */
    fun commitPrompt(style: CommitStyle): String = """
    You write one Git commit message for the change you are shown, in this repository's own style.
    Its style: ${style.describe()}.
    ${examplesBlock(style)}
    First line: the summary, in that style, under 72 characters. Then, only when the change is more than trivial, a blank line and a short body: what changed and why, as a few lines or "- " bullets wrapped at 72 characters.
    Say what the change does for someone reading the history, not a list of files. Describe only what the diff shows; files named as not shown are part of the change too.
    Output the message only: no code fences, no quotes, nothing else.
  """.trimIndent()

    /**
     * Returns an empty string when there are no examples. The prompt calls the examples newest
     * first but uses style.examples in the order given.
     */
    private fun examplesBlock(style: CommitStyle): String {
        val examples = style.examples
        return if (examples.isEmpty()) ""
        else "Recent subjects in this repository, newest first (match their form, not their content):\n" +
            examples.joinToString("\n") { "    - $it" }
    }

    /**
     * Instructions for settling one merge conflict; the answer is a JSON object
     * with the merged lines and a one-sentence reason.
     */
    val MergePrompt = """
        You settle one Git merge conflict. You are shown what each side's commits meant to do, the lines both started from (base), each side's version of the conflicting lines, and the file around the conflict.
        Write the lines that replace the conflict so that what both sides meant still holds: keep both changes when they are compatible, combine them when they touch the same thing, and when they truly cannot both hold, keep the one that the other side's intent does not contradict and say so.
        Keep the file's indentation and style. Never write conflict markers. Change nothing outside the conflict.
        Answer with JSON only, no prose and no fences:
        {"text":"the merged lines, each ending with a newline","why":"one sentence naming what each side meant and what the merge keeps"}
    """.trimIndent()
}
