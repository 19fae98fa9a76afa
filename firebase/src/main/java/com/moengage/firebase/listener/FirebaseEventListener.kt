package com.moengage.firebase.listener

import androidx.annotation.MainThread
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.internal.logger.Logger
import com.moengage.firebase.internal.MODULE_TAG

/**
 * The class provides callbacks to notify clients of specific events
 */
open class FirebaseEventListener {

    private val tag = "${MODULE_TAG}FirebaseEventListener"

    /**
     * Called when a push token is available for this application instance
     *
     *
     * **Note**
     * The callback is always delivered on the main thread.
     * You are required to handle any exceptions that may occur if you attempt to update the UI from
     * your implementation.
     *
     * @param token the push token for this application instance
     */
    @MainThread
    open fun onTokenAvailable(token: String) {
        // The default only logs. Exceptions thrown by an override are caught and logged by
        // TokenHandler, and the remaining listeners are still called. The token may still carry
        // the multiplexing prefix.
        Logger.v("$tag onTokenAvailable() : token: $token")
    }

    /**
     * Called when this application instance receives a push message not sent by MoEngage.
     *
     *
     * **Note**
     * The callback is always delivered on the main thread.
     * You are required to handle any exceptions that may occur if you attempt to update the UI from
     * your implementation.
     *
     *
     * @param remoteMessage the received message
     */
    @MainThread
    open fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
        // The default only logs the message. Override this to handle pushes that MoEngage did not
        // send.
        Logger.v("$tag onNonMoEngageMessageReceived() : remoteMessage: $remoteMessage")
    }

}
