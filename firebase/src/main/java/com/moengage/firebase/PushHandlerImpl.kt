/*
 * Routes push payloads to MoEPushHelper, token fetch requests to FcmController, and tokens
 * supplied by the app to TokenHandler, keeping no state except a log tag.
 */
package com.moengage.firebase

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.MoEConstants
import com.moengage.firebase.internal.FcmController
import com.moengage.firebase.internal.TokenHandler
import com.moengage.push.PushHandler
import com.moengage.pushbase.MoEPushHelper

@Keep
class PushHandlerImpl : PushHandler {
    private val tag = "{FCM_4.1.04_PushHandlerImpl"

    override fun handlePushPayload(context: Context, pushPayload: Map<String, String>) {
        MoEPushHelper.getInstance().handlePushPayload(context, pushPayload)
    }

    /**
     * Exceptions from Bundle payloads are logged and swallowed here, while the Map overload lets
     * them reach the caller.
     */
    override fun handlePushPayload(context: Context, extras: Bundle) {
        try{
            MoEPushHelper.getInstance().handlePushPayload(context, extras)
        }catch(e:Exception){
            // The tag prefixes the message, so log lines show this class and method.
            Logger.e("$tag handlePushPayload() ",e)
        }
    }

    override fun registerForPushToken(context: Context) {
        // Nothing is returned, so any token comes back through FcmController.
        FcmController.getInstance().getPushToken(context)
    }

    override fun passPushToken(context: Context, pushToken: String) {
        // The app-supplied token goes with the ATTRIBUTE_TOKEN_REGISTERED_APP constant.
        TokenHandler.processToken(context, pushToken, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)

    }

}
