/*
 * Runs the module once as its hosts would, printing each step and what came back, and asserts
 * nothing. Logs go to stdout, so the module's Logger lines appear between the numbered step
 * headers. It adds a listener and feeds the service two messages and a token. It then passes a
 * token and a payload as the app and starts token registration through both handlers loaded by
 * class name. Timed sleeps let worker-thread retries run in the foreground and then show what
 * happens after the move to the background.
 */
package com.moengage.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.moe.pushlibrary.MoEHelper
import com.moengage.core.MoEngage
import com.moengage.core.SdkConfig
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.push.fcm.FcmHandler
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.firebase.listener.FirebaseEventListener
import com.moengage.push.PushHandler
import com.moengage.pushbase.MoEPushHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The example: does the hosts' part (app, Android and Firebase, core SDK) and prints what came
 * back. Run with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

  /**
   * Prints a blank line, then the step header.
   */
  private fun step(text: String) = println("\n== $text")

  @Test
  fun run() {
    // Routes android.util.Log output, and with it every Logger line, to stdout.
    ShadowLog.stream = System.out
    val context: Context = RuntimeEnvironment.getApplication()
    val received = ArrayList<String>()

    step("1. App start: config with a sender id, app in the foreground, a listener added")
    SdkConfig.getConfig().push.apply {
      // A sender id plus foreground state sends step 4 through sender-id registration;
      // tokenRetryInterval 1 allows a retry about every second.
      fcm.senderId = "1234567890"
      fcm.isRegistrationEnabled = true
      tokenRetryInterval = 1
    }
    MoEngage.onAppStateChanged(context, true)
    // Added and never removed, so it hears the whole run; it records into received what it prints.
    MoEFireBaseHelper.getInstance().addEventListener(object : FirebaseEventListener() {
      override fun onTokenAvailable(token: String) {
        println("listener: token available: $token")
        received.add("token $token")
      }

      override fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
        println("listener: other message: ${remoteMessage.data}")
        received.add("message ${remoteMessage.data}")
      }
    })

    step("2. Android and Firebase: the service gets two messages and a new token")
    val service = Robolectric.buildService(MoEFireBaseMessagingService::class.java).create().get()
    // Carries the platform marker, so it becomes a notification; the next message lacks the marker
    // and goes to the listener.
    service.onMessageReceived(RemoteMessage.Builder("app")
        .addData(MoEPushHelper.PLATFORM_MARKER, "1")
        .addData(MoEPushHelper.TITLE, "Sale today")
        .addData(MoEPushHelper.TEXT, "Half price on everything")
        .build())
    service.onMessageReceived(RemoteMessage.Builder("app").addData("chat", "hello").build())
    service.onNewToken("firebase-token-1")
    // Runs the posted listener calls now, before step 3 adds more.
    shadowOf(Looper.getMainLooper()).idle()

    step("3. App: passes its own token and a push payload")
    // The listener gets this string as passed; the stored token is the part after the prefix.
    MoEFireBaseHelper.getInstance().passPushToken(context, "|ID|01|app-token-2")
    MoEFireBaseHelper.getInstance().passPushPayload(context, Bundle().apply {
      putString(MoEPushHelper.PLATFORM_MARKER, "1")
      putString(MoEPushHelper.TITLE, "From the app")
      putString(MoEPushHelper.TEXT, "Passed as a Bundle")
    })
    shadowOf(Looper.getMainLooper()).idle()

    step("4. Core: loads the handlers by class name and registers for a token")
    (Class.forName("com.moengage.firebase.internal.FcmHandlerImpl")
        .getDeclaredConstructor().newInstance() as FcmHandler).registerForPushToken(context)
    (Class.forName("com.moengage.firebase.PushHandlerImpl")
        .getDeclaredConstructor().newInstance() as PushHandler).registerForPushToken(context)
    // Stays in the foreground for 2.5 s, giving retries at the 1 s interval time to run.
    Thread.sleep(2_500)
    println("-- the app goes to the background")
    // Moving to the background notifies AppBackgroundListeners; the next 2 s of log shows whether
    // attempts continue.
    MoEngage.onAppStateChanged(context, false)
    Thread.sleep(2_000)

    step("5. What the core recorded")
    // The same singletons the module wrote to, so these values are the results of the steps above.
    val repository = StorageProvider.getRepository(context, SdkConfig.getConfig())
    val dispatcher = MoEDispatcher.getInstance(context)
    println("stored token: ${repository.pushTokens.fcmToken}")
    println("registered tokens: ${dispatcher.deviceAddManager.registeredTokens}")
    for ((name, properties) in MoEHelper.getInstance(context).trackedEvents) {
      println("event $name: ${properties.attributes}, interactive ${properties.isInteractive}")
    }
    println("moe_p_reg: ${dispatcher.deviceAttributes["moe_p_reg"]?.value}")
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (notification in shadowOf(manager).allNotifications) {
      println("notification: ${notification.extras.getString(Notification.EXTRA_TITLE)}: " +
          notification.extras.getString(Notification.EXTRA_TEXT))
    }
    // Token and message callbacks, in the order the main looper ran them.
    println("listener got: $received")
  }
}
