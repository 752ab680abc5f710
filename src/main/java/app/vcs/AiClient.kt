/*
 * Wraps an optional langchain4j ChatModel. config reports whether a model is present. chat sends
 * the request and then hands the reply text to onPartial once, after the whole response has
 * returned; with no model it throws GitException with code AI_OFF, naming the call.
 */
package app.vcs

import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** The chat model behind the assists, handed in by the caller; none means AI is off. */
class AiClient(private val model: ChatModel? = null) {

    data class Config(val available: Boolean)

    fun config(): Config = Config(model != null)

    /** Asks the model for [call] (such as "commit-message"); [onPartial] gets the reply's text as it comes. */
    fun chat(call: String, request: ChatRequest, onPartial: (String) -> Unit = {}): ChatResponse {
        val model = model ?: throw GitException("AI_OFF", "AI is off: no model for $call.")
        // When the reply has no text, onPartial is not called.
        return model.chat(request).also { response -> response.aiMessage().text()?.let(onPartial) }
    }
}
