/*
 * Handles a newly delivered push token. processToken drops blank tokens and skips all work while
 * the SDK is disabled. Under a lock, it strips any multiplexing prefix, posts the token to
 * listeners on the main thread and compares it with the stored token. Only a new or changed token
 * is saved, registered through the dispatcher's device-add manager and tracked with a TOKEN_EVENT
 * plus a device attribute naming who registered it.
 */
package com.moengage.firebase.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.Properties
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.firebase.MoEFireBaseHelper

internal object TokenHandler {

    /**
     * Key under which the registration source is added to the TOKEN_EVENT properties.
     */
    private const val ATTR_REGISTRATION_BY = "registered_by"

    /**
     * Marks multiplexing extras. A token starting with it loses its first 7 characters, not only
     * these 4.
     */
    private const val ID_PREFIX = "|ID|"

    private const val tag = "${MODULE_TAG}TokenHandler"

    /**
     * Guards the read, compare and save steps so two concurrent calls cannot both see the old
     * token and both register the same new one.
     */
    private val lock = Any()

    fun processToken(context: Context, pushToken: String?, pushRegisteredBy: String) {
        // A whitespace-only token such as "  " trims to empty and is ignored like null.
        if (pushToken == null || pushToken.trim().isEmpty()) { // token invalid so ignore
            return
        }

        // Do not process the token when SDK is disabled.
        if (!Injection.getRepository(context).featureStatus.isSdkEnabled) {
            Logger.v("$tag processToken() : SDK disabled")
            return
        }

        Logger.v("$tag processToken() : Will try to process push token. Token: $pushToken registered by: $pushRegisteredBy")
        try {
            synchronized(lock) {
                // The stripped token, not the raw one, is what gets compared with the stored token
                // and saved.
                val token = ripMultiplexingExtras(pushToken)
                notifyListeners(pushToken)

                val localRepository = Injection.getRepository(context)
                val oldRegId = localRepository.pushToken

                // If the same token arrives twice, the second call finds it equal to the stored
                // value. Nothing is saved, registered or tracked, and only the listener post
                // happens.
                val updated = tokenRefreshRequired(token, oldRegId)
                if (updated) {
                    localRepository.savePushToken(token)
                    MoEDispatcher.getInstance(context).deviceAddManager.registerFcmToken(context)
                    trackTokenGeneration(pushRegisteredBy, context)
                }
                Logger.v("$tag processToken() oldId: = $oldRegId token = $token --updating[true/false]: $updated")
            }
        } catch (e: Exception) {
            // Failures are logged and never reach the caller.
            Logger.e("$tag processToken() : Exception ", e)
        }
    }

    private fun trackTokenGeneration(pushRegisteredBy: String, context: Context) {
        val properties = Properties()
        properties.addAttribute(ATTR_REGISTRATION_BY, pushRegisteredBy)
        properties.setNonInteractive()
        MoEHelper.getInstance(context).trackEvent("TOKEN_EVENT", properties)
        trackDeviceAttributeForRegistration(context, pushRegisteredBy)
    }

    /**
     * Notifies the registered [com.moengage.firebase.listener.FirebaseEventListener]
     *
     * @param token push token.
     */
    private fun notifyListeners(token: String) {
        // push a task on the main queue
        Handler(Looper.getMainLooper())
            .post {
                // The outer try covers fetching the listener list. The inner try keeps one
                // throwing listener from stopping the rest.
                try {
                    val eventListeners = MoEFireBaseHelper.getInstance().getEventListener()
                    for (eventListener in eventListeners) {
                        try {
                            eventListener.onTokenAvailable(token)
                        } catch (e: Exception) {
                            Logger.e("$tag notifyListeners() : ", e)
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("$tag notifyListeners() : ", e)
                }
            }
    }

    /**
     * Removes the multiplexing attributes
     *
     * @param token push token, possibly starting with [ID_PREFIX]
     * @return token without the multiplexing extras
     */
    private fun ripMultiplexingExtras(token: String): String {
        if (MoEUtils.isEmptyString(token)) {
            return token
        }
        // the multiplexing extras are 7 characters long, starting with ID_PREFIX
        return if (token.startsWith(ID_PREFIX)) {
            // For example, "|ID|abcTOKEN" starts with the prefix, and substring(7) yields "TOKEN".
            token.substring(7)
        } else token
    }

    private fun tokenRefreshRequired(newToken: String, oldToken: String): Boolean {
        // An empty new token never counts as a refresh. A present token with no stored one always
        // does, and otherwise any difference does.
        if (MoEUtils.isEmptyString(newToken)) {
            return false
        }
        if (MoEUtils.isEmptyString(oldToken)) {
            return true
        }
        return newToken != oldToken
    }

    private fun trackDeviceAttributeForRegistration(context: Context, pushRegisteredBy: String) {
        try {
            // Records the registration source as the device attribute "moe_p_reg". Errors are
            // logged and do not undo the saved token.
            val attribute = Attribute("moe_p_reg", pushRegisteredBy, AttributeType.DEVICE)
            MoEDispatcher.getInstance(context).setDeviceAttribute(attribute)
        } catch (e: Exception) {
            Logger.e("$tag trackDeviceAttributeForRegistration() : ", e)
        }
    }
}
