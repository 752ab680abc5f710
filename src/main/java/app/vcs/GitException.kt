package app.vcs

/**
 * A failed Git operation, with a message meant for the user and a status code.
 */
class GitException(
    val operation: String,
    override val message: String,
    val statusCode: Int = 400,
) : RuntimeException(message)
