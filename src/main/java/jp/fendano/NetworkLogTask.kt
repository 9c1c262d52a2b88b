package jp.fendano

import jp.fendano.api.APIClient
import kotlin.jvm.internal.Ref

class NetworkLogTask(private val postParams: Ref.ObjectRef<Map<String, Any>>) : () -> Unit {
    /**
     * Sends the ref's current map when run; errors are only printed.
     */
    override fun invoke() {
        try {
            APIClient.postNetworkLog(postParams.element)
        } catch (e: Exception) {
            println(e)
        }
    }
}
