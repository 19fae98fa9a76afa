package com.moengage.firebase.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.internal.push.fcm.FcmHandler

/**
 * A [FcmHandler] implementation attaching the FCM provider with the MoEngage to offer
 * FCM token registration.
 */
@Keep
class FcmHandlerImpl : FcmHandler {

    private val tag = "{${MODULE_TAG}PushHandlerImpl"

    /**
     * Initiates FCM token registration.
     */
    override fun registerForPushToken(context: Context) {

        // Uses the same gating and retry path as registerForToken, but without its SDK-enabled
        // check.
        FcmController.getInstance().getPushToken(context)
    }
}
