/*
 * Single-field data class carrying a nullable error string and nothing else.
 */
package jp.fendano.response

data class CreateLiveResult(
    val error:String?
)
