package com.moengage.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.internal.logger.Logger
import com.moengage.firebase.internal.FcmController
import com.moengage.firebase.internal.Injection
import com.moengage.firebase.internal.MODULE_TAG
import com.moengage.pushbase.MoEPushHelper

/**
 * This class handles message received by system via intents for your app from the Firebase Cloud
 * Messaging
 */
class MoEFireBaseMessagingService : FirebaseMessagingService() {
    private val tag = "${MODULE_TAG}MoEFireBaseMessagingService"

    /**
     * Passes MoEngage payloads on for display; other payloads go to the non-MoEngage push
     * callback.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Exceptions are logged and swallowed so a failure here never escapes the service; the
        // message is then dropped.
        try {
            // When the SDK is disabled, neither path runs, so non-MoEngage payloads also miss
            // their callback.
            if (!Injection.getRepository(applicationContext).featureStatus.isSdkEnabled) {
                Logger.v("$tag onMessageReceived() : SDK disabled")
                return
            }

            val pushPayload = remoteMessage.data
            if (MoEPushHelper.getInstance().isFromMoEngagePlatform(pushPayload)) {
                Logger.v(
                    "$tag onMessageReceived() : MoEngage Push Received, Will try to " +
                            "show notification."
                )

                MoEFireBaseHelper.getInstance().passPushPayload(applicationContext, pushPayload)
            } else {
                Logger.v(
                    "$tag onMessageReceived() : Not a MoEngage Payload, will try to " +
                            "trigger the callback if required."
                )
                // The whole RemoteMessage is passed, not just its data map, so the callback also
                // gets the other message fields.
                FcmController.getInstance()
                    .onNonMoEngagePushReceived(applicationContext, remoteMessage)
            }
        } catch (e: Exception) {
            Logger.e("$tag : onMessageReceived() : Exception ", e)
        }
    }

    /**
     * Called when a new push token is generated; hands it on unless the SDK is disabled.
     */
    override fun onNewToken(token: String) {
        try {
            Logger.v("MoEFireBaseMessagingService: onNewToken() : Push Token received")
            // A token that arrives while the SDK is disabled is not handed on here.
            if (!Injection.getRepository(applicationContext).featureStatus.isSdkEnabled) {
                Logger.v("$tag onNewToken() : SDK disabled")
                return
            }
            FcmController.getInstance().onNewToken(applicationContext, token)
        } catch (e: Exception) {
            Logger.e("MoEFireBaseMessagingService: onNewToken() : Exception ", e)
        }
    }
}
