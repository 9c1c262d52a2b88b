package jp.fendano

import jp.fendano.api.APIClient
import kotlin.jvm.internal.Ref

/**
 * element is read when invoked. Failures are only printed and never reach the caller.
 */
class NetworkLogTask(private val postParams: Ref.ObjectRef<Map<String, Any?>?>) : () -> Unit {
    override fun invoke() {
        try {
            APIClient.postNetworkLog(postParams.element)
        } catch (e: Exception) {
            println(e)
        }
    }
}
