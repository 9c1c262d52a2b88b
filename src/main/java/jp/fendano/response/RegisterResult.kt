/*
 * Carries only an error string, which is nullable and so may be absent.
 */
package jp.fendano.response

data class RegisterResult(
        val error: String?
)
