package com.altatix.vcs

/**
 * Structured style profile inferred from a sample of git commit subjects.
 *
 * @property conventional most subjects follow Conventional Commits (`type(scope): summary`)
 * @property period subjects end with a termination period
 * @property capital subjects start with an uppercase letter (vs lowercase)
 * @property ticket a meaningful share of subjects name a Jira-style ticket (`ABC-123`)
 * @property length median subject length in characters
 * @property examples a few representative subjects
 */
data class CommitStyle(
    val conventional: Boolean,
    val period: Boolean,
    val capital: Boolean,
    val ticket: Boolean,
    val length: Int,
    val examples: List<String>,
) {
    /** Prose guidance describing the style; falls back to a default guideline when there are no examples. */
    fun describe(): String {
        if (examples.isEmpty()) return "Imperative summary under 72 characters, no trailing period"

        val parts = buildList {
            if (conventional) add("Conventional Commits (type(scope): summary)")
            add(if (capital) "starts with a capital" else "starts lowercase")
            add(if (period) "ends with a period" else "no trailing period")
            if (ticket) add("names the ticket (ABC-123)")
            if (length > 0) add("about $length characters")
        }
        // Only the first letter is raised, so "starts lowercase, ..." becomes "Starts lowercase,
        // ...".
        return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
    }

    companion object {
        /**
         * Lowercase type, optional parenthesised scope, optional breaking "!", then ": " and a
         * non-space character.
         */
        private val CONVENTIONAL = Regex("^[a-z]+(\\([^)]+\\))?!?: \\S")
        private val TICKET = Regex("\\b[A-Z][A-Z0-9]+-\\d+\\b")
        /**
         * Anchored at the start, so only subjects that begin with these merge or revert phrases
         * are dropped.
         */
        private val MERGE = Regex("^(Merge (branch|pull request|remote-tracking)|Revert \")")

        /** Infers a style from commit [examples]; merge/revert subjects are ignored. Conventional Commits, the
         * period and the capital need at least half of the subjects, the ticket at least 30%. */
        fun fromExamples(examples: List<String>, max: Int = 8): CommitStyle {
            val subjects = examples.map { it.trim() }.filter { it.isNotEmpty() && !MERGE.containsMatchIn(it) }
            // Empty examples make describe() return its default guideline, and capital defaults to
            // true.
            if (subjects.isEmpty()) return CommitStyle(false, false, true, false, 0, emptyList())

            val conventional = matchRatio(subjects) { isConventional(it) } >= 0.5
            // Strip the type(scope) prefix so capitalisation is judged on the summary; subjects
            // without ": " stay whole.
            val typed = subjects.map { if (conventional) it.substringAfter(": ", it) else it }
            val period = matchRatio(subjects) { endsWithPeriod(it) } >= 0.5
            val capital = typed.count { it.firstOrNull()?.isUpperCase() == true }.let { it.toDouble() / typed.size } >= 0.5
            val ticket = matchRatio(subjects) { hasTicket(it) } >= 0.3
            // Upper median: for lengths 10, 20, 30, 40, index 2 gives 30.
            val length = subjects.map { it.length }.sorted()[subjects.size / 2]

            return CommitStyle(conventional, period, capital, ticket, length, subjects.take(max))
        }

        private fun matchRatio(subjects: List<String>, predicate: (String) -> Boolean): Double =
            subjects.count(predicate).toDouble() / subjects.size

        private fun isConventional(subject: String): Boolean = CONVENTIONAL.containsMatchIn(subject)

        private fun endsWithPeriod(subject: String): Boolean = subject.endsWith(".")

        private fun hasTicket(subject: String): Boolean = TICKET.containsMatchIn(subject)
    }
}
