/*
 * Tests runChecks end to end on a TestRepo. They cover which lint, policy, secret-file and
 * large-file rules fire on which changed lines, the order of the results, and that a check which
 * throws is named in skipped while the others still report. found formats each result as severity,
 * file:line and rule id, so expectations are compact strings.
 */
package app.vcs

import com.altatix.staticanalysis.pattern.PatternRule
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChecksTest {
    private fun TestRepo.found(vararg paths: String) =
        call { runChecks(paths.toList()) }.checks.map { "${it.severity} ${it.file}:${it.line} ${it.rule}" }

    @Test
    fun `lint rules reach the changed lines of their files, ordered by severity, file and line`() {
        val repo = TestRepo().apply { commit("Base", "src/app.js" to "debugger;\nlet a = 1\n") }
        repo.write("src/app.js", "debugger;\nlet a = 2\nconsole.log(a)\n")
        repo.write("src/app.test.js", "it.only('x', () => {})\n  debugger\n")
        repo.write("src/test/kotlin/AppTest.kt", "fit(\"x\") {}\n")
        repo.write("tool.py", "x = 1\nbreakpoint()\n")
        repo.write("notes.txt", "debugger;\nit.only(\n")
        // Concerns come before nits, then results sort by path and line. notes.txt yields nothing
        // though its text holds the same patterns.
        assertEquals(
            listOf(
                "concern src/app.test.js:1 focused-test",
                "concern src/app.test.js:2 debugger",
                "concern src/test/kotlin/AppTest.kt:1 focused-kotlin-test",
                "concern tool.py:2 python-breakpoint",
                "nit src/app.js:3 console-log",
            ),
            repo.found("src/app.js", "src/app.test.js", "src/test/kotlin/AppTest.kt", "tool.py", "notes.txt"),
        )
    }

    @Test
    fun `conflict markers and todos are found, other nits are dropped`() {
        val text = "<<<<<<< HEAD\nx;\n// TODO: y\n"
        val repo = TestRepo().apply { write("m.txt", text) }
        assertEquals(listOf("blocker m.txt:1 conflict-marker", "nit m.txt:3 todo"), repo.found("m.txt"))
        val semicolon = PatternRule("semicolon", "Semicolon", "nit", Regex(";$"), "A semicolon.")
        val checks = DiffChecker(AnalysisClient(listOf(PolicyCheck(listOf(semicolon)), PolicyCheck(CheckCatalog.qc()))))
        val custom = TestRepo(checks = checks).apply { write("m.txt", text) }
        assertEquals(listOf("nit m.txt:3 todo"), custom.found("m.txt"))
    }

    @Test
    fun `secret files and large files, but not examples or deleted files`() {
        // .env.prod is committed and then deleted, so it is a changed path with no file left to
        // report on.
        val repo = TestRepo().apply { commit("Base", ".env.prod" to "K=1\n") }
        Files.delete(repo.dir.resolve(".env.prod"))
        repo.write(".env", "K=1\n")
        repo.write("keys/id_rsa", "key\n")
        repo.write(".env.example", "K=\n")
        repo.write("big.txt", "a\n".repeat(2_600_000))
        assertEquals(
            listOf("blocker .env:1 secret-file", "blocker keys/id_rsa:1 secret-file", "concern big.txt:1 large-file"),
            repo.found(".env.prod", ".env", "keys/id_rsa", ".env.example", "big.txt"),
        )
    }

    @Test
    fun `a check that throws is named in skipped, and the others still report`() {
        val broken = object : PolicyCheck(category = "broken") {
            override fun run(files: List<FileChange>): List<Finding> = error("no rules")
        }
        // The throwing check runs first, showing that the default PolicyCheck after it still
        // reports.
        val repo = TestRepo(checks = DiffChecker(AnalysisClient(listOf(broken, PolicyCheck()))))
        repo.write("m.txt", ">>>>>>> theirs\n")
        val result = repo.call { runChecks(listOf("m.txt")) }
        assertEquals(listOf("conflict-marker"), result.checks.map { it.rule })
        assertEquals(listOf("broken checks could not run (IllegalStateException: no rules)"), result.skipped)
    }
}
