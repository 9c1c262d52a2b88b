/*
 * Immutable id and name pair; both are non-null strings, and equality compares both.
 */
package jp.fendano.response

data class Genre(
   val id:String,
   val name:String
)
