/*
 * Lists regex rules that flag leftover debug stops, debug prints and focused tests in changed
 * files; each PatternRule carries an id, a severity, a message and the extensions it applies to.
 */
package app.vcs

import com.altatix.staticanalysis.pattern.PatternRule

/** Simple line patterns checked against changed files. */
object LintRules {

    /**
     * Extensions include the leading dot and are shared by the three script rules, so those rules
     * match the same files.
     */
    private val scriptExtensions = setOf(".js", ".jsx", ".ts", ".tsx", ".mjs", ".cjs", ".vue", ".svelte")

    /**
     * Word boundaries keep "edit.only(" out of the focused-test match, while "it.only (" and
     * "fdescribe(" hit. The debugger pattern must fill the whole checked text, so "x = debugger"
     * does not match. Two rules set skipTests to false, and the rest use PatternRule's default.
     */
    val rules = listOf(
        PatternRule(
            id = "focused-test",
            title = "Focused test",
            severity = "concern",
            pattern = Regex("""\b(it|describe|test|context|suite)\.only\s*\(|\bf(it|describe)\s*\("""),
            message = "Only this test runs while `.only` is here; the rest of the suite is silently skipped.",
            extensions = scriptExtensions,
        ),
        PatternRule(
            id = "debugger",
            title = "debugger statement",
            severity = "concern",
            pattern = Regex("""^\s*debugger\s*;?\s*$"""),
            message = "A debugger stop left in the code pauses every run with dev tools open.",
            extensions = scriptExtensions,
        ),
        PatternRule(
            id = "console-log",
            title = "console.log",
            severity = "nit",
            pattern = Regex("""\bconsole\.(log|debug)\s*\("""),
            message = "A debug print outside tests; remove it or use the app's logger.",
            extensions = scriptExtensions,
            skipTests = false,
        ),
        PatternRule(
            id = "python-breakpoint",
            title = "Breakpoint",
            severity = "concern",
            pattern = Regex("""\b(breakpoint\(\)|pdb\.set_trace\(\)|ipdb\.set_trace\(\))"""),
            message = "A breakpoint left in the code stops the program here.",
            extensions = setOf(".py"),
        ),
        PatternRule(
            id = "focused-kotlin-test",
            title = "Focused test",
            severity = "concern",
            pattern = Regex("""\b(fdescribe|fcontext|fit)\s*\(|@Tag\("focus"\)"""),
            message = "Only this test runs while it is focused.",
            extensions = setOf(".kt"),
            skipTests = false,
        ),
    )
}
