/*
 * Posts the given parameters with APIClient.postLiveLog, catching any exception and printing it
 * rather than throwing.
 */
package jp.fendano

import jp.fendano.api.APIClient

class PostLiveLogOnError(
    private val parameters: Map<String, Any>
) : () -> Unit {
    override fun invoke() {
        try {
            APIClient.postLiveLog(parameters)
        } catch (e: Exception) {
            println(e)
        }
    }
}
