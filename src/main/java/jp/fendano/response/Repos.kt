/*
 * Immutable repository record made of four non-null strings.
 */
package jp.fendano.response

data class Repos(
        val name: String,
        val description: String,
        val language: String,
        val url: String
)
