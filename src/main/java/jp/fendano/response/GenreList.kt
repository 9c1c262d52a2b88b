/*
 * Wraps a non-null list of Genre values, which may still be empty.
 */
package jp.fendano.response

data class GenreList(
    val result:List<Genre>
    )
