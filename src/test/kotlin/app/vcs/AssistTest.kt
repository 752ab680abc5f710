/*
 * Tests the model-backed assists on a TestRepo wired to ScriptedModel, which records the system
 * and user text it receives and returns a set reply. The tests check that a commit message is read
 * from inside a fenced reply, and that the prompt carries the repository's commit style and the
 * formatted diff. A conflict proposal is parsed from a JSON object within the reply, and each
 * refusal has its own error code. JUnit builds a fresh instance for every test, so each starts
 * with a new model and a repository holding one commit of a.txt.
 */
package app.vcs

import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.vcs.CommitStyle
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AssistTest {
    /** Answers [reply] and keeps the system and user text it was sent. */
    private class ScriptedModel(var reply: String) : ChatModel {
        var system = ""
        var user = ""

        override fun doChat(chatRequest: ChatRequest): ChatResponse {
            // single() throws unless exactly one system and one user message is sent, so a change
            // in the prompt's shape also fails the tests.
            system = chatRequest.messages().filterIsInstance<SystemMessage>().single().text()
            user = chatRequest.messages().filterIsInstance<UserMessage>().single().singleText()
            return ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
        }
    }

    /**
     * The reply is wrapped in a code fence, which the first test expects to be stripped.
     */
    private val model = ScriptedModel("```\nAdd the parser\n```")
    private val repo = TestRepo(model = model).apply { commit("fix: Read the config", "a.txt" to "one\n") }

    @Test
    fun `commit message from the repository's style and the chosen diffs`() {
        repo.write("a.txt", "one\ntwo\n")
        val message = repo.call { generateCommitMessage(listOf("a.txt")) }
        val style = CommitStyle.fromExamples(listOf("fix: Read the config"))
        assertEquals("Add the parser", message.text)
        assertEquals(style.describe(), message.style)
        assertEquals(PromptTemplates.commitPrompt(style), model.system)
        // One line added after the single line "one" gives one line of context and the header
        // "-1,1 +1,2".
        assertTrue(model.user.startsWith("### a.txt (modified)\n@@ -1,1 +1,2 @@\n one\n+two"), model.user)
    }

    @Test
    fun `commit message refusals`() {
        // AI_OFF is the code AiClient.chat throws when it has no model.
        refused("AI_OFF") { TestRepo().call { generateCommitMessage(listOf("a.txt")) } }
        refused("COMMIT_NOTHING") { repo.call { generateCommitMessage(emptyList()) } }
        // A reply of only fences and spaces leaves no message text.
        model.reply = " ``` ``` "
        // a.txt is changed again so there is a diff to send.
        repo.write("a.txt", "two\n")
        refused("MESSAGE_EMPTY") { repo.call { generateCommitMessage(listOf("a.txt")) } }
    }

    @Test
    fun `proposal for a conflict from the three sides, their commits and the text around`() {
        repo.diverge()
        repo.git.merge().include(repo.git.repository.resolve("other")).call()
        // The JSON object sits between other words, which the reader must skip.
        model.reply = "Here: {\"text\": \"a\\nBOTH\", \"why\": \"Keeps both.\"} done"
        val proposal = repo.call { proposeResolution(VcsProposalRequest("c.txt", 0)) }
        // The returned text gains a trailing newline that the model's text lacked.
        assertEquals("a\nBOTH\n", proposal.text)
        assertEquals("Keeps both.", proposal.why)
        assertEquals(PromptTemplates.MergePrompt, model.system)
        // The user text must hold both sides' branch and commit, the shared base, each side's
        // text, and the surrounding lines with ⟪CONFLICT⟫ where the conflict sits.
        for (part in listOf("Ours: main\n- Ours", "Theirs: other\n- Theirs", "where both started):\nb\n", "Ours:\nOURS\n", "Theirs:\nTHEIRS\n", "\na\n⟪CONFLICT⟫\nc\n")) {
            assertTrue(part in model.user, part)
        }
    }

    @Test
    fun `proposal refusals`() {
        repo.diverge()
        repo.git.merge().include(repo.git.repository.resolve("other")).call()
        // Index 1 is refused on this file, which has a conflict at index 0.
        refused("NO_CONFLICT") { repo.call { proposeResolution(VcsProposalRequest("c.txt", 1)) } }
        model.reply = "I cannot."
        refused("PROPOSAL_UNREADABLE") { repo.call { proposeResolution(VcsProposalRequest("c.txt", 0)) } }
        // A proposal whose text still holds a conflict marker is refused.
        model.reply = "{\"text\": \"<<<<<<< ours\\nx\\n\", \"why\": \"\"}"
        refused("PROPOSAL_MARKERS") { repo.call { proposeResolution(VcsProposalRequest("c.txt", 0)) } }
    }
}
