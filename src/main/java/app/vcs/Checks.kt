/*
 * Runs pattern rules over changed lines. PolicyCheck filters its rules by file suffix and
 * test-file path and reports a Finding for each changed line a rule's regex matches; LintCheck and
 * CheckCatalog supply preset rule lists. AnalysisClient runs a list of checks in one
 * CompletableFuture.supplyAsync task and gathers their findings. A check that throws becomes one
 * line in the report's failed list, so it cannot sink the whole analysis. Callers wait through
 * awaitReport with a timeout.
 */
package app.vcs

import com.altatix.staticanalysis.pattern.PatternRule
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

/** A changed file as the checks see it: its head lines and the 1-based numbers of the lines that changed. */
data class FileChange(val path: String, val lines: List<String>, val changed: Set<Int>)

data class AnalysisRequest(val files: List<FileChange>)

/**
 * One rule hit: the file path, the 1-based line and the rule's id, title, message and severity,
 * copied as they stand.
 */
data class Finding(
    val file: String,
    val line: Int,
    val rule: String,
    val title: String,
    val message: String,
    val severity: String,
)

/** What the checks found, and one line for each check that threw. */
data class AnalysisReport(val findings: List<Finding>, val failed: List<String>)

/** Matches each of [rules] against the changed lines of the files it applies to. */
open class PolicyCheck(
    private val rules: List<PatternRule> = CheckCatalog.default(),
    val category: String = "policy",
    val anchor: String? = null,
) {
    open fun run(files: List<FileChange>): List<Finding> = files.flatMap { file ->
        rules.filter { it.appliesTo(file.path) }.flatMap { rule ->
            file.changed.sorted().mapNotNull { line ->
                val text = file.lines.getOrNull(line - 1) ?: return@mapNotNull null
                // containsMatchIn takes a match anywhere in the line unless the rule's pattern is
                // anchored.
                if (!rule.pattern.containsMatchIn(text)) return@mapNotNull null
                Finding(file.path, line, rule.id, rule.title, rule.message, rule.severity)
            }
        }
    }

    /**
     * Extensions are plain suffix tests, so ".js" also fits "app.test.js". Test files are excluded
     * only for rules with skipTests set.
     */
    private fun PatternRule.appliesTo(path: String): Boolean =
        (extensions.isEmpty() || extensions.any { path.endsWith(it) }) && !(skipTests && testFile.containsMatchIn(path))

    private companion object {
        // A path counts as a test file when a folder is named test, tests, __tests__ or spec, when
        // the name ends like ".test.js" or "_spec.rb", or when it ends in Test.kt or Tests.kt.
        // Both src/app.test.js and src/test/kotlin/AppTest.kt match.
        private val testFile = Regex("""(^|/)(tests?|__tests__|spec)/|[._-](test|spec)\.[^/]+$|Tests?\.kt$""")
    }
}

/** [LintRules] on the changed lines. */
class LintCheck : PolicyCheck(LintRules.rules, category = "lint")

/**
 * The conflict-marker pattern takes a line of exactly seven < or > on their own or followed by a
 * space and text, or exactly seven =. "<<<<<<< HEAD" matches, "<<<<<<<<" does not.
 */
object CheckCatalog {
    /** The rules every commit is held to. */
    fun default(): List<PatternRule> = listOf(
        PatternRule(
            id = "conflict-marker",
            title = "Conflict marker",
            severity = "blocker",
            pattern = Regex("""^(<{7}|>{7})( .*)?$|^={7}$"""),
            message = "A conflict marker is left in the file: settle the conflict before committing.",
        ),
    )

    /** Hygiene: what is worth a look before a commit. */
    fun qc(): List<PatternRule> = listOf(
        PatternRule(
            id = "todo",
            title = "TODO",
            severity = "nit",
            pattern = Regex("""\b(TODO|FIXME)\b"""),
            message = "A TODO or FIXME comes with this change: settle it now or track it.",
        ),
    )
}

/** Runs [checks] off the caller's thread. */
class AnalysisClient(private val checks: List<PolicyCheck>) {

    /**
     * awaitReport can be called again after a timeout, since the future itself is kept.
     */
    class Analysis(private val report: CompletableFuture<AnalysisReport>) {
        /** The report, or null when [timeout] ran out first. */
        suspend fun awaitReport(timeout: Duration): AnalysisReport? =
            withTimeoutOrNull(timeout.toMillis()) { report.await() }
    }

    /**
     * The checks start at once; the returned Analysis only waits on them.
     */
    fun analyze(request: AnalysisRequest): Analysis = Analysis(
        CompletableFuture.supplyAsync {
            val failed = mutableListOf<String>()
            val findings = checks.flatMap { check ->
                runCatching { check.run(request.files) }.getOrElse {
                    // The label is anchor and category joined by ": ", or the category alone
                    // without an anchor. Category "broken" throwing IllegalStateException("no
                    // rules") gives "broken checks could not run (IllegalStateException: no
                    // rules)".
                    failed += listOfNotNull(check.anchor, check.category).joinToString(": ") +
                        " checks could not run (${it::class.simpleName}: ${it.message})"
                    emptyList()
                }
            }
            AnalysisReport(findings, failed)
        },
    )
}
