package jp.fendano

import jp.fendano.api.APIClient

class EnterTestLiveRoomTask(private val parameters: Map<String, Any>) : () -> Unit {
    /**
     * Sends the map at run time; errors are only printed.
     */
    override fun invoke() {
        try {
            APIClient.postLiveLog(parameters)
        } catch (e: Exception) {
            println(e)
        }
    }
}
