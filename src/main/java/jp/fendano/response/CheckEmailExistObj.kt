/*
 * Immutable data class holding a nullable error string and a nullable showModal flag.
 */
package jp.fendano.response

data class CheckEmailExistObj(
    val no_email_error: String?,
    val showModal: Boolean?
)
