/*
 * Sends the given parameters through APIClient.postLiveLog and prints any exception instead of
 * letting it propagate.
 */
package jp.fendano

import jp.fendano.api.APIClient

class PostLiveLogNoAlert(
    private val parameters: Map<String, Any>
) : () -> Unit {
    override fun invoke() {
        try {
            APIClient.postLiveLog(parameters)
        } catch(e: Exception) {
            println(e)
        }
    }
}
