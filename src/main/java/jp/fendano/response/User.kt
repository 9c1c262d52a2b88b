/*
 * User record where name and point are required but email and image may be null.
 */
package jp.fendano.response

data class User(
    val name: String,
    val email: String?,
    val image: String?,
    val point: Int
)
