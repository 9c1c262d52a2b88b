/*
 * Holds one read-only pair of strings, compared and hashed by both key and value.
 */
package jp.fendano

data class CastDataInfo(val key : String, val value : String)
