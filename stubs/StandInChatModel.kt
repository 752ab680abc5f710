// STAND-IN: a plain local replacement for the hosted chat model behind AiClient, which cannot be
// had here. It is not a language model: it answers from the request alone. Not part of the jar.
package stubs

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * For a merge conflict (the system prompt asks for JSON) it answers `{"text", "why"}` keeping
 * both sides' lines, ours first. For anything else it writes a commit subject naming the files
 * of the diff it is shown (the `### path (status)` headers).
 */
class StandInChatModel : ChatModel {
    /**
     * Calls no model: the reply comes from the message text alone, request parameters are ignored,
     * and the response lacks the token usage and finish reason that hosted models return.
     */
    override fun doChat(chatRequest: ChatRequest): ChatResponse {
        val system = chatRequest.messages().filterIsInstance<SystemMessage>().joinToString("\n") { it.text() }
        val user = chatRequest.messages().filterIsInstance<UserMessage>().joinToString("\n") { it.singleText() }
        val reply = if ("Answer with JSON" in system) mergeReply(user) else commitReply(user)
        return ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
    }

    private fun commitReply(diff: String): String {
        val files = Regex("""^### (\S+) \((\w+)\)""", RegexOption.MULTILINE).findAll(diff)
            .map { it.groupValues[1].substringAfterLast('/') }.toList()
        val verb = if (files.isEmpty()) "Update" else "Change"
        return "$verb ${files.ifEmpty { listOf("files") }.joinToString(", ")}"
    }

    private fun mergeReply(prompt: String): String {
        val ours = prompt.substringAfter("\nOurs:\n").substringBefore("\nTheirs:\n")
        val theirs = prompt.substringAfter("\nTheirs:\n")
            .substringBefore("\nFile around the conflict").substringBefore("\n(The file around")
        return Json.mapper.writeValueAsString(
            mapOf("text" to ours + theirs, "why" to "Keeps the lines of both sides, ours first."),
        )
    }
}
