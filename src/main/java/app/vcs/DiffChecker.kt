/*
 * Turns a set of diffs into sorted findings. Each diff that has head content becomes its lines
 * plus the set of changed line numbers, and these go to the analyzer for at most 20 seconds. Its
 * findings are joined with file-name and size checks on every non-deleted path. Failed checks and
 * a timeout are reported as skipped.
 */
package app.vcs

import com.altatix.client.response.vcs.VcsCheckResponse
import com.altatix.client.response.vcs.VcsChecksResponse
import com.altatix.client.response.vcs.VcsDiffResponse
import java.time.Duration

class DiffChecker(
    private val analyzer: AnalysisClient = AnalysisClient(
        listOf(
            PolicyCheck(),
            LintCheck(),
            PolicyCheck(CheckCatalog.qc(), category = "hygiene", anchor = "Before commit"),
        ),
    ),
) {
    suspend fun runChecks(
        diffs: List<VcsDiffResponse>,
        sizes: Map<String, Long>,
    ): VcsChecksResponse {
        val files = diffs.mapNotNull { d ->
            val content = d.head ?: return@mapNotNull null
            FileChange(d.path, content.removeSuffix("\n").split('\n'), d.edits.flatMap { it.headStart until it.headStart + it.headLines }.toSet())
        }
        val report = if (files.isEmpty()) null else analyzer.analyze(AnalysisRequest(files)).awaitReport(Duration.ofSeconds(20))
        // "nit" findings are kept only for a few rules.
        val checks = (report?.findings ?: emptyList()).filter {
            it.severity != "nit" || it.rule in setOf("todo", "console-log")
        }.map {
            VcsCheckResponse(it.file, it.line, it.rule, it.title, it.message, it.severity)
        }
        val secrets = diffs.filter { it.status != "deleted" }.mapNotNull { d ->
            val name = d.path.substringAfterLast('/')
            // Only the last path segment is tested. A secret file gets no large-file finding.
            if (secretFilePattern.matches(name)) {
                VcsCheckResponse(d.path, 1, "secret-file", "Secrets file", "Files like $name usually hold credentials and stay out of Git (add it to .gitignore).", "blocker")
            } else {
                // The limit is strictly above 5,000,000 bytes, and a path with no size entry is
                // skipped. Integer division shows 12,400,000 as "12 MB".
                sizes[d.path]?.takeIf { it > 5_000_000 }?.let {
                    VcsCheckResponse(d.path, 1, "large-file", "Large file", "${it / 1_000_000} MB: every clone carries it forever. Git LFS, or leave it out?", "concern")
                }
            }
        }
        val skipped = (report?.failed ?: emptyList()) +
            if (files.isNotEmpty() && report == null) listOf("The checks took too long and were stopped.") else emptyList()
        return VcsChecksResponse((secrets + checks).sortedWith(compareBy<VcsCheckResponse>({ severityRank(it) }, { it.file }, { it.line })), skipped)
    }

    companion object {
        /**
         * ".env.local" matches but ".env.example" does not, and the key and credential names match
         * only as whole file names.
         */
        private val secretFilePattern = Regex("^(\\.env(\\.(?!(example|sample|template|dist|defaults)$)[^/]+)?|.*\\.pem|.*\\.p12|.*\\.pfx|id_(rsa|dsa|ecdsa|ed25519)|credentials(\\.json)?|.*\\.keystore)$")
        private val severityOrder = listOf("blocker", "concern", "question", "nit")
        /**
         * An unknown severity ranks -1 and sorts before blocker.
         */
        private fun severityRank(response: VcsCheckResponse) = severityOrder.indexOf(response.severity)
    }
}
