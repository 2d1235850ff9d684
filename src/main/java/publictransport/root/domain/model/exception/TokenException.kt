/*
 * A sealed exception hierarchy with three subclasses, each passing its optional message and cause
 * straight to the base, so a when over TokenException can cover every case without an else branch.
 */
package publictransport.root.domain.model.exception

sealed class TokenException(message: String? = null, cause: Exception? = null) : Exception(message, cause) {

    class NotExistUser(message: String? = null, cause: Exception? = null) : TokenException(message, cause)

    class TokenNotFound(message: String? = null, cause: Exception? = null) : TokenException(message, cause)

    class Unauthorized(message: String? = null, cause: Exception? = null) : TokenException(message, cause)
}
