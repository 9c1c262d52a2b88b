package jp.fendano

import jp.fendano.api.APIClient

class NetworkLogTask(private val postParams: Map<String, Any>) : () -> Unit {
    /**
     * Sends the map when run; errors are only printed.
     */
    override fun invoke() {
        try {
            APIClient.postNetworkLog(postParams)
        } catch (e: Exception) {
            println(e)
        }
    }
}
