/*
 * Immutable id and name pair, with value-based equality and copy from the data class.
 */
package jp.fendano.response

data class Organization(
    val id: String,
    val name: String
)
