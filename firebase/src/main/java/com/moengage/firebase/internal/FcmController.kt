/*
 * Obtains the FCM push token and hands each non-empty one to TokenHandler.processToken.
 * getPushToken uses one of two paths: when a sender id is configured it fetches the token on a
 * TaskManager work item, otherwise it asks FirebaseMessaging asynchronously. A failure or empty
 * result schedules a delayed retry, which calls getPushToken again, but only while the app is in
 * the foreground. The retry scheduler is the shared state; onAppBackground shuts it down, and the
 * next retry creates a new one. Messages that are not MoEngage's are passed on the main thread to
 * the listeners held by MoEFireBaseHelper.
 */
package com.moengage.firebase.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.WorkerThread
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.moengage.core.MoECallbacks
import com.moengage.core.MoEngage
import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.executor.TaskManager
import com.moengage.core.internal.executor.Work
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.utils.MoEUtils
import com.moengage.core.listeners.AppBackgroundListener
import com.moengage.firebase.MoEFireBaseHelper
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Controller class responsible for the push-token generation
 *
 */
class FcmController private constructor() : AppBackgroundListener {

  private val tag = "${MODULE_TAG}FcmController"

  /**
   * Null until the first retry; replaced whenever it has been shut down, so it may be several
   * executors over the object's lifetime.
   */
  private var scheduler: ScheduledExecutorService? = null

  init {
    // Registering at construction lets onAppBackground cancel pending retries; the singleton
    // ensures this happens once.
    MoECallbacks.getInstance().addAppBackgroundListener(this)
  }

  /**
   * Retrieves the push token and passes it on for processing.
   *
   */
  fun getPushToken(context: Context) {
    try {
      Logger.v("$tag getPushToken() : Will try to register for push.")

      // Disabled registration or push opt-out exits without scheduling any retry.
      if (!shouldRegisterForPush(context)) {
        return
      }

      if (!MoEUtils.isEmptyString(SdkConfig.getConfig().push.fcm.senderId)) {
        Logger.v("$tag getPushToken() : Sender-id is set by the client, will use it for push token registration.")
        // processPushTokenForSenderId is marked as worker-thread code, so it is queued on
        // TaskManager rather than run on the caller's thread.
        TaskManager.getInstance().execute(object : Work {
          override fun doWork() {

            processPushTokenForSenderId(context)

          }

        })

      } else {
        Logger.v("$tag getPushToken() : Regular app registration.")
        // A failed task, an empty token and any exception while processing all lead to
        // scheduleTokenRegistrationRetry, so the attempt repeats until a token arrives or the app
        // goes to the background.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
          try {
            if (!task.isSuccessful) {
              Logger.e("$tag onComplete() : Task<InstanceIdResult> failed. ", task.exception)

              scheduleTokenRegistrationRetry(context)

            } else {
              val token = task.result
              if (MoEUtils.isEmptyString(token)) {
                scheduleTokenRegistrationRetry(context)
              } else {
                TokenHandler.processToken(context, token,
                    MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE)
              }
            }
          } catch (e: Exception) {
            Logger.e("$tag onComplete() : ", e)
            scheduleTokenRegistrationRetry(context)
          }
        }
      }
    } catch (e: Exception) {
      Logger.e("$tag getPushToken() : ", e)
    }
  }

  @WorkerThread
  @Throws(IOException::class)
  private fun processPushTokenForSenderId(context: Context) {
    try {
      val token = SdkConfig.getConfig().push.fcm.senderId?.let {
        FirebaseInstanceId.getInstance().getToken(it, "FCM")
      }
      if (MoEUtils.isEmptyString(token)) {
        Logger.v(
            "$tag processPushTokenForSenderId() : Empty token returned. Scheduling a" + " retry.")

        scheduleTokenRegistrationRetry(context)
      } else {
        Logger.v("$tag processPushTokenForSenderId() : Token received.")

        TokenHandler.processToken(context, token!!, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE)
      }
    } catch (e: Exception) {
      // Any exception, including the IOException declared for the token fetch, schedules a retry
      // instead of propagating.
      Logger.e("$tag processPushTokenForSenderId() : ", e)

      scheduleTokenRegistrationRetry(context)
    }
  }

  private fun scheduleTokenRegistrationRetry(context: Context) {
    // In the background no retry is scheduled at all, which matches onAppBackground shutting the
    // scheduler down.
    if (!MoEngage.isAppForeground()) {
      return
    }

    Logger.v("$tag scheduleTokenRegistrationRetry() : Will schedule token registration retry.")

    // A shut-down executor rejects new tasks, so a fresh single-thread pool is made after
    // onAppBackground.
    if (scheduler == null || scheduler!!.isShutdown) {
      scheduler = Executors.newScheduledThreadPool(1)
    }

    val task = Runnable {
      Logger.v("$tag run() : Will try attempt to register for token.")
      getPushToken(context)
    }

    // The delay is in seconds; with a tokenRetryInterval of 20, getPushToken runs again 20 s later
    // on the scheduler thread and may schedule the next retry itself.
    scheduler?.schedule(
        task,
        SdkConfig.getConfig().push.tokenRetryInterval,
        TimeUnit.SECONDS
    )

  }

  companion object {

    private var instance: FcmController? = null

    /**
     * Double-checked lazy creation; the first call also triggers the background-listener
     * registration in init.
     */
    fun getInstance(): FcmController {
      if (instance == null) {
        synchronized(FcmController::class.java) {
          if (instance == null) {
            instance = FcmController()
          }
        }
      }
      return instance!!
    }
  }

  override fun onAppBackground(context: Context) {
    try {
      Logger.v("$tag goingToBackground() : Will shutdown scheduler.")

      if (scheduler != null && !scheduler!!.isShutdown) {
        // shutdownNow drops retries still waiting for their delay, so no token attempt is queued
        // while the app is in the background.
        scheduler!!.shutdownNow()
      }

    } catch (e: Exception) {
      Logger.e("$tag goingToBackground() : ", e)
    }
  }


  fun onNonMoEngagePushReceived(context: Context, message: RemoteMessage) {
    val handler = Handler(Looper.getMainLooper())
    // Listeners are invoked on the main looper; each has its own try/catch so one throwing
    // listener does not stop the rest.
    handler.post {
      try {
        for (listener in MoEFireBaseHelper.getInstance().getEventListener()) {
          try {
            listener.onNonMoEngageMessageReceived(message)
          } catch (e: Exception) {
            Logger.e("$tag onNonMoEngagePushReceived() : ", e)
          }
        }
      } catch (e: Exception) {
        Logger.e("$tag onNonMoEngagePushReceived() : ", e)
      }
    }
  }

  internal fun onNewToken(context: Context, token: String?) {
    try {

      // The registration gate is checked before the token itself; a rejected or blank token is
      // dropped without a retry.
      if (!shouldRegisterForPush(context)) {
        Logger.v("$tag onNewToken() : Ignoring token as MoEngage is not registering for push")
        return
      }

      if (token.isNullOrBlank()) {
        Logger.v("$tag onNewToken() : Generated token is empty, returning")
        return
      }

      TokenHandler.processToken(context, token, MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE)
    } catch (e: Exception) {
      Logger.e("$tag onNewToken() : ", e)
    }
  }

  private fun shouldRegisterForPush(context: Context): Boolean {
    // Both the FCM registration flag in config and the absence of a push opt-out are required.
    return SdkConfig.getConfig().push.fcm.isRegistrationEnabled && !Injection.getRepository(context)
        .isPushNotificationOptedOut
  }
}
