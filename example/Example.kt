/*
 * Runs one pass over a folder from the command line: it uses the first argument, or the working
 * folder when none is given, and calls initWorkspace when status reports no repository. It then
 * prints the branch and changed files, runs checks on them, commits them under a model-written
 * message and prints the log. A GitException from any step ends the run with only its message
 * printed.
 */
import app.vcs.AiClient
import app.vcs.ChangeSetWriter
import app.vcs.GitException
import app.vcs.VcsService
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import stubs.StandInChatModel

/** Status, checks, a model-written message, a commit and the log, on the folder given. */
fun main(args: Array<String>) = runBlocking {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath()
    val vcs = VcsService({ folder }, ChangeSetWriter { folder }, AiClient(StandInChatModel()))
    try {
        if (!vcs.getStatus().isRepository) println(vcs.initWorkspace().message)
        // Status is read again because initWorkspace may have just made the repository.
        val status = vcs.getStatus()
        // Tracked changes and unversioned files are joined, so new files are checked and committed
        // too.
        val paths = (status.changes + status.unversioned).map { it.path }
        println("On ${status.branch}: ${paths.size} changed file(s)")
        (status.changes + status.unversioned).forEach { println("  ${it.status} ${it.path}") }
        vcs.runChecks(paths).checks.forEach { println("  ${it.severity}: ${it.file}:${it.line} ${it.title}") }
        val message = vcs.generateCommitMessage(paths).text
        println(vcs.commit(VcsCommitRequest(paths, message)).message)
        vcs.getLog(VcsLogRequest()).commits.forEach { println("${it.shortHash} ${it.subject}") }
    } catch (e: GitException) {
        println(e.message)
    }
}
