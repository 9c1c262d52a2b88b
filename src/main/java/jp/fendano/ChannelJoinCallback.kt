/*
 * Reports an RTM channel join result by printing success or failure, and does nothing else.
 */
package jp.fendano

import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback

class ChannelJoinCallback : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {
        println("join channel success")
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        println("join channel failed")
    }
}
