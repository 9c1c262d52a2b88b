/*
 * Immutable pair of a sender name and the comment text for one chat entry.
 */
package jp.fendano.model

data class ChatMessage (
        val name: String,
        val comment: String
)
