/*
 * Wraps one LiveDetail under the result property of a response.
 */
package jp.fendano.response

data class LiveDetailApiResponse (
    val result: LiveDetail
)
