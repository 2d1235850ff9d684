/*
 * A plain exception whose optional message and cause both default to null.
 */
package publictransport.root.domain.model.exception

class LoginExpiredException(message: String? = null, cause: Exception? = null) : Exception(message, cause)
