package com.moengage.firebase

import android.content.Context
import android.os.Bundle
import androidx.annotation.NonNull
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.firebase.internal.FcmController
import com.moengage.firebase.internal.Injection
import com.moengage.firebase.internal.MODULE_TAG
import com.moengage.firebase.internal.TokenHandler
import com.moengage.firebase.listener.FirebaseEventListener
import com.moengage.pushbase.internal.PushHelper

/**
 * The MoEFireBaseHelper class provides api to pass push token and push payload to the SDK,
 * register for push token and manage listeners for non-MoEngage messages.
 * An instance of this class can be obtained via getInstance method.
 */
class MoEFireBaseHelper private constructor() {

  private val tag = "${MODULE_TAG}MoEFireBaseHelper"

  /**
   * A set, so adding the same listener twice keeps one entry and it is notified once per
   * non-MoEngage message.
   */
  private val eventListeners = HashSet<FirebaseEventListener>()

  @Deprecated(message = "This API is deprecated since SDK version 10.6.00",
      replaceWith = ReplaceWith(expression = "MoEFireBaseHelper.getInstance().addEventListener()",
          imports = ["com.moengage.firebase.MoEFirebaseHelper"]), level = DeprecationLevel.WARNING)
  fun setEventListener(listener: FirebaseEventListener) {
    try {
      eventListeners.add(listener)
    } catch (ex: Exception) {
      Logger.e("$tag setEventListener() : Exception: ", ex)
    }
  }


  /**
   * Passes the push token retrieved by the application to the SDK for processing.
   */
  fun passPushToken(context: Context, token: String) {
    try {
      // An empty token is dropped before any repository lookup, so nothing is stored or processed
      // for it.
      if (MoEUtils.isEmptyString(token)) {
        Logger.w("$tag passPushToken() : Either Context is null or Token is empty/null.")
        return
      }

      // The checks run in order: SDK disabled, then push opted out. Either one drops the token
      // silently, with no retry.
      if (!Injection.getRepository(context).featureStatus.isSdkEnabled) {
        Logger.v("$tag passPushToken() : SDK disabled")
        return
      }

      if (Injection.getRepository(context).isPushNotificationOptedOut) {
        Logger.w("$tag passPushToken() : Push notification opted out rejecting token.")
        return
      }

      // Tokens handed in by the app are tagged as app-registered, unlike the ones the SDK fetches
      // itself.
      TokenHandler.processToken(context, token, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)

    } catch (ex: Exception) {
      Logger.e("$tag passPushToken() : Exception: ", ex)
    }

  }

  /**
   * Passes push payload to [PushHelper] for processing the payload
   */
  fun passPushPayload(context: Context, payload: Bundle) {
    try {
      // The payload is ignored while the SDK is disabled; unlike the token path, there is no
      // opt-out check here.
      if (!Injection.getRepository(context).featureStatus.isSdkEnabled) {
        Logger.v("$tag passPushPayload() : SDK disabled")
        return
      }

      PushHelper.getInstance().handlePushPayload(context, payload)

    } catch (ex: Exception) {
      Logger.e("$tag passPushPayload() : Exception: ", ex)
    }
  }

  /**
   * Passes push payload to [PushHelper] for processing the payload
   */
  fun passPushPayload(context: Context, payload: Map<String, String>) {
    try {

      if (!Injection.getRepository(context).featureStatus.isSdkEnabled) {
        Logger.v("$tag passPushPayload() : SDK disabled")
        return
      }

      PushHelper.getInstance().handlePushPayload(context, payload)

    } catch (ex: Exception) {
      Logger.e("$tag passPushPayload() : Exception: ", ex)
    }
  }

  /**
   * Force push token registration.
   */
  fun registerForToken(context: Context) {
    try {
      Logger.v("$tag registerForToken() : Will try to register for push.")

      // Only the SDK-enabled check happens here; the config and opt-out gating is applied inside
      // getPushToken.
      if (!Injection.getRepository(context).featureStatus.isSdkEnabled) {
        Logger.v("$tag registerForToken() : SDK disabled")
        return
      }

      FcmController.getInstance().getPushToken(context)
    } catch (e: Exception) {
      Logger.e("$tag registerForToken() : ", e)
    }
  }

  /**
   * Adds a [FirebaseEventListener] to the external listener list. Code present in these
   * listeners will be executed when a non-MoEngage message is received.
   *
   *
   * NOTE: Avoid performing heavy operations on the listener, the listeners may block other
   * from getting executed
   *
   *
   * This will also ensure there is only a single instance of the object
   */
  fun addEventListener(@NonNull listener: FirebaseEventListener) {
    try {
      Logger.v("$tag addListener() : Adding a listener.")
      eventListeners.add(listener)
    } catch (e: Exception) {
      Logger.e("$tag addListener() : ", e)
    }

  }

  /**
   * Removes the provided listener from external listener list.
   *
   * @param listener Listener to be removed from list.
   */
  fun removeEventListener(@NonNull listener: FirebaseEventListener) {
    try {
      Logger.v("$tag removeListener() : Removing a listener.")
      eventListeners.remove(listener)
    } catch (e: Exception) {
      Logger.e("$tag removeListener() : ", e)
    }

  }

  /**
   * Returns the live set, not a copy, so adds and removes are seen by the next delivery loop.
   */
  internal fun getEventListener(): Set<FirebaseEventListener> {
    return eventListeners
  }

  companion object {

    private var instance: MoEFireBaseHelper? = null

    /**
     * The returned MoEFireBaseHelper instance can be used for other activities such as passing
     * push token and push payload.
     *
     * @return An instance of MoEFireBaseHelper.
     */
    @JvmStatic
    fun getInstance(): MoEFireBaseHelper {
      // Created lazily on first use; the second null check inside the lock keeps two racing
      // threads from each creating an instance.
      if (instance == null) {
        synchronized(MoEFireBaseHelper::class.java) {
          if (instance == null) {
            instance = MoEFireBaseHelper()
          }
        }
      }
      return instance!!
    }
  }


}
