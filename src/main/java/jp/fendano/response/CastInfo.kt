/*
 * Pairs a required Cast result with nullable force_update, title, message and url fields.
 */
package jp.fendano.response

data class CastInfo (
    val result : Cast,
    val force_update:Boolean?,
    val title: String?,
    val message:String?,
    val url: String?

)
