package jp.fendano

import jp.fendano.api.APIClient
import kotlin.jvm.internal.Ref

/**
 * element is read when invoked, so later changes to the ref are posted. Failures are only printed.
 */
class EnterTestLiveRoomTask(private val parameters: Ref.ObjectRef<Map<String, String?>?>) : () -> Unit {
    override fun invoke() {
        try {
            APIClient.postLiveLog(parameters.element)
        } catch (e: Exception) {
            println(e)
        }
    }
}
