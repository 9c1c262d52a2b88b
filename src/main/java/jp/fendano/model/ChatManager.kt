/*
 * Wraps one RTM client that is created at construction and forwards its connection-state and
 * incoming-message callbacks to any number of registered listeners. Callers register listeners,
 * then use the client and the shared send options to send messages. The offline-messaging flag on
 * those options is set and read through this class.
 */
package jp.fendano.model

import android.content.Context
import android.util.Log
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage
import io.agora.rtm.SendMessageOptions
import java.util.concurrent.CopyOnWriteArrayList

class ChatManager(mContext: Context) {

    /**
     * The copy-on-write list lets listeners be added or removed while a callback is looping,
     * because each loop walks a snapshot of the list.
     */
    private val mListenerList = CopyOnWriteArrayList<RtmClientListener>()
    private var rtmClient: RtmClient? = null
    private var sendMessageOptions: SendMessageOptions? = null

    init {
        try {
            // Any exception thrown here is logged and then rethrown, so construction fails instead
            // of leaving rtmClient unset.
            rtmClient = RtmClient.createInstance(mContext, "YOUR_AGORA_APP_ID", object : RtmClientListener {
                override fun onConnectionStateChanged(state: Int, reason: Int) {
                    for (listener in mListenerList) {
                        listener.onConnectionStateChanged(state, reason)
                    }
                }

                override fun onMessageReceived(rtmMessage: RtmMessage, peerId: String) {
                    if (!mListenerList.isEmpty()) {
                        for (listener in mListenerList) {
                            listener.onMessageReceived(rtmMessage, peerId)
                        }
                    }
                }

                override fun onTokenExpired() {

                }

                override fun onPeersOnlineStatusChanged(status: MutableMap<String, Int>) {

                }
            })
        } catch (e: Exception) {
            Log.e(TAG, Log.getStackTraceString(e))

            throw RuntimeException("NEED TO check rtm sdk init fatal error\n" + Log.getStackTraceString(e))
        }

        // This is assigned in init, so isOfflineMessageEnabled and enableOfflineMessage can treat
        // it as non-null once construction succeeds.
        sendMessageOptions = SendMessageOptions()
    }

    fun getRtmClient(): RtmClient? {
        return rtmClient
    }

    fun getSendMessageOptions() = sendMessageOptions

    fun isOfflineMessageEnabled(): Boolean {
        return sendMessageOptions!!.enableOfflineMessaging
    }

    fun registerListener(listener: RtmClientListener) {
        mListenerList.add(listener)
    }

    fun unregisterListener(listener: RtmClientListener) {
        mListenerList.remove(listener)
    }

    fun enableOfflineMessage(enabled: Boolean) {
        sendMessageOptions!!.enableOfflineMessaging = enabled
    }

    companion object {

        private val TAG = ChatManager::class.java.simpleName
    }

}
