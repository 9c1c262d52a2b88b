/*
 * Holds a single integer id, so two instances are equal exactly when their ids match.
 */
package jp.fendano.response

data class StudentData(
    val id: Int
)
