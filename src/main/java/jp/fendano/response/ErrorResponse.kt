/*
 * Carries a nullable error string and a nullable url, either of which may be absent.
 */
package jp.fendano.response

data class ErrorResponse(
    val error: String?,
    val url: String?
)
