package jp.fendano

import jp.fendano.api.APIClient
import kotlin.jvm.internal.Ref

class EnterTestLiveRoomTask(private val parameters: Ref.ObjectRef<Map<String, Any>>) : () -> Unit {
    /**
     * Reads the ref's map at run time; errors are only printed.
     */
    override fun invoke() {
        try {
            APIClient.postLiveLog(parameters.element)
        } catch (e: Exception) {
            println(e)
        }
    }
}
