/*
 * Both name and image are nullable, so either can be missing.
 */
package jp.fendano.response

data class StudentInfo(
    val name: String?,
    val image: String?
)
