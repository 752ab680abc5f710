package app.vcs

object GitErrors {
    /**
     * The default is 409, not 400. The cause is logged but not attached to the exception.
     */
    fun failure(operation: String, message: String, cause: Throwable, statusCode: Int = 409): GitException {
        // Log the underlying cause, then hand the caller the user-facing message.
        System.err.println("Git: $message (${cause::class.simpleName}: ${cause.message})")
        return GitException(operation, message, statusCode)
    }
}
