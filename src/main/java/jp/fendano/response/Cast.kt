/*
 * Immutable data class for a cast; only name, template1 and share_url are non-null, so every other
 * field may come back absent.
 */
package jp.fendano.response

data class Cast(
    val name: String,
    val genre_name: String?,
    val comment: String?,
    val profile: String?,
    val email: String?,
    val image: String?,
    val group: String?,
    val template1: String,
    val share_url: String
)
