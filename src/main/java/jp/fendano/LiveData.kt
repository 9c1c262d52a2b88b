/*
 * Pairs a text key with a value of any type for one list row.
 */
package jp.fendano

data class LiveData (
    val key: String,
    val value: Any
)
