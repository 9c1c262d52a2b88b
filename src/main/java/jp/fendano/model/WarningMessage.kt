/*
 * Immutable pair of a title and a message, either of which may be null.
 */
package jp.fendano.model

data class WarningMessage (
        val title: String?,
        val message: String?
)
