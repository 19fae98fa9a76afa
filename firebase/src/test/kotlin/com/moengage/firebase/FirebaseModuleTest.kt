/*
 * Exercises the firebase module under Robolectric against shared singletons: the config, the
 * preferences-backed repository, the dispatcher, the event recorder and the main looper. setUp
 * resets each of them to an enabled, opted-in, background state with no token and adds a recording
 * listener; tearDown removes it, because these singletons outlive every test. Tests drive the
 * module through MoEFireBaseHelper, the service and the handlers the core loads by class name.
 * They read the outcome from the stored token, registered tokens, tracked events, posted
 * notifications and log lines. Listener calls wait on the main looper and registration runs on a
 * worker thread, so tests idle the looper or poll the log.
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
import com.moengage.core.internal.MoEConstants
import com.moengage.core.internal.MoEDispatcher
import com.moengage.core.internal.push.fcm.FcmHandler
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.firebase.listener.FirebaseEventListener
import com.moengage.push.PushHandler
import com.moengage.pushbase.MoEPushHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseModuleTest {

  private val context: Context = RuntimeEnvironment.getApplication()
  private val helper = MoEFireBaseHelper.getInstance()
  /**
   * The same repository the module reads, since StorageProvider keeps the first one it made;
   * writes here change what the module sees.
   */
  private val repository = StorageProvider.getRepository(context, SdkConfig.getConfig())
  private val dispatcher = MoEDispatcher.getInstance(context)
  /**
   * Events tracked through MoEHelper, in order; setUp clears it so events.single() counts only
   * this test's events.
   */
  private val events = MoEHelper.getInstance(context).trackedEvents

  /**
   * Filled by the listener below; JUnit makes a fresh test instance per test, so these start
   * empty.
   */
  private val tokens = ArrayList<String>()
  private val messages = ArrayList<RemoteMessage>()
  private val listener = object : FirebaseEventListener() {
    override fun onTokenAvailable(token: String) {
      tokens.add(token)
    }

    override fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
      messages.add(remoteMessage)
    }

    // A HashSet's order follows the hash: this listener comes after one hashed to 0.
    override fun hashCode() = 1
  }

  @Before
  fun setUp() {
    SdkConfig.getConfig().push.apply {
      // One second between retries, so the retry tests finish within their few-second waits.
      tokenRetryInterval = 1
      // No sender id by default; only the retry tests set one.
      fcm.senderId = null
      fcm.isRegistrationEnabled = true
    }
    // Start in the background; going there also calls every registered AppBackgroundListener.
    MoEngage.onAppStateChanged(context, false)
    repository.storeSdkEnabled(true)
    repository.storePushOptedOut(false)
    // Clears the stored token so each test starts without one.
    repository.storePushToken("registration_id", "")
    dispatcher.deviceAddManager.registeredTokens.clear()
    dispatcher.deviceAttributes.clear()
    events.clear()
    // The helper is a singleton, so the listener is removed in tearDown to keep it from hearing
    // later tests.
    helper.addEventListener(listener)
  }

  @After
  fun tearDown() {
    helper.removeEventListener(listener)
    MoEngage.onAppStateChanged(context, false)
  }

  /**
   * Runs every task queued on the main looper; listener callbacks are posted there, so checks of
   * tokens or messages need this first.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Titles of every notification posted so far.
   */
  private fun notificationTitles() =
      shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

  /**
   * Message text of every line logged under the Logger's tag.
   */
  private fun logs() = ShadowLog.getLogsForTag("MoE").map { it.msg }

  /**
   * Checks every 20 ms for up to 10 s; on timeout, check throws IllegalStateException naming the
   * missing text. Needed where work runs on the TaskManager thread.
   */
  private fun awaitLog(part: String) {
    val end = System.currentTimeMillis() + 10_000
    while (logs().none { part in it }) {
      check(System.currentTimeMillis() < end) { "no log line with: $part" }
      Thread.sleep(20)
    }
  }

  /**
   * Carries the platform marker, so isFromMoEngagePlatform returns true and the payload is shown
   * with the given title.
   */
  private fun platformPush(title: String) = mapOf(MoEPushHelper.PLATFORM_MARKER to "1",
      MoEPushHelper.TITLE to title, MoEPushHelper.TEXT to "text")

  /**
   * Asserts one full token registration: the stored token, exactly one registered token, and
   * exactly one non-interactive TOKEN_EVENT (single throws otherwise) whose registered_by matches
   * the moe_p_reg device attribute. A repeated pass that tracked again would fail here.
   */
  private fun assertTracked(token: String, registeredBy: String) {
    assertEquals(token, repository.pushTokens.fcmToken)
    assertEquals(listOf(token), dispatcher.deviceAddManager.registeredTokens)
    val (name, properties) = events.single()
    assertEquals("TOKEN_EVENT", name)
    assertEquals(registeredBy, properties.attributes["registered_by"])
    assertFalse(properties.isInteractive)
    assertEquals(registeredBy, dispatcher.deviceAttributes["moe_p_reg"]!!.value)
  }

  /**
   * Idles first, so any listener call posted to the main looper has reached tokens before tokens
   * is checked for emptiness.
   */
  private fun assertNothingTracked() {
    idle()
    assertEquals("", repository.pushTokens.fcmToken)
    assertTrue(dispatcher.deviceAddManager.registeredTokens.isEmpty())
    assertTrue(events.isEmpty())
    assertTrue(tokens.isEmpty())
  }

  /**
   * Builds and creates the service so its applicationContext is set before onMessageReceived or
   * onNewToken runs.
   */
  private fun service() =
      Robolectric.buildService(MoEFireBaseMessagingService::class.java).create().get()

  // Passing a token

  @Test
  fun passPushToken_newTokenIsStoredRegisteredTrackedAndGivenToListenersOnMainThread() {
    // Storage, registration and the event are checked before idling, so the test expects them done
    // on the calling thread; the listener call waits for the looper.
    helper.passPushToken(context, "token-1")

    assertTracked("token-1", MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)
    assertTrue(tokens.isEmpty())
    idle()
    assertEquals(listOf("token-1"), tokens)
  }

  @Test
  fun passPushToken_sameTokenAgainTracksNothingNew() {
    helper.passPushToken(context, "token-1")
    // The second pass with an equal token must add no second registration or event.
    helper.passPushToken(context, "token-1")

    assertTracked("token-1", MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)
  }

  @Test
  fun passPushToken_multiplexingPrefixIsStrippedForStorageOnly() {
    // The listener gets the token as passed, while storage, registration and the event use what
    // follows the prefix: abc.
    helper.passPushToken(context, "|ID|01|abc")
    idle()

    assertTracked("abc", MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)
    assertEquals(listOf("|ID|01|abc"), tokens)
  }

  @Test
  fun passPushToken_emptyTokenSdkDisabledAndOptedOutAreDropped() {
    // Each of the three cases must leave nothing stored, registered, tracked or heard.
    helper.passPushToken(context, "")
    assertNothingTracked()

    repository.storeSdkEnabled(false)
    helper.passPushToken(context, "token-1")
    assertNothingTracked()

    repository.storeSdkEnabled(true)
    repository.storePushOptedOut(true)
    helper.passPushToken(context, "token-1")
    assertNothingTracked()
  }

  // Passing a payload

  @Test
  fun passPushPayload_bundleAndMapAreShown() {
    val bundle = Bundle()
    platformPush("from bundle").forEach { (key, value) -> bundle.putString(key, value) }

    helper.passPushPayload(context, bundle)
    helper.passPushPayload(context, platformPush("from map"))

    // Compared as sets: the test checks which titles were shown, not their order.
    assertEquals(setOf("from bundle", "from map"), notificationTitles().toSet())
  }

  @Test
  fun passPushPayload_nothingWhileSdkDisabled() {
    repository.storeSdkEnabled(false)

    // The Bundle lacks the marker and the Map has it; while the SDK is off, neither may be shown.
    helper.passPushPayload(context, Bundle().apply { putString(MoEPushHelper.TITLE, "t") })
    helper.passPushPayload(context, platformPush("t"))

    assertTrue(notificationTitles().isEmpty())
  }

  // The service

  @Test
  fun service_platformPushIsShownAndNoListenerCalled() {
    // The marker routes this to display; messages stays empty because only payloads without the
    // marker reach onNonMoEngageMessageReceived.
    service().onMessageReceived(RemoteMessage.Builder("app").setData(platformPush("sale")).build())
    idle()

    assertEquals(listOf("sale"), notificationTitles())
    assertTrue(messages.isEmpty())
  }

  @Test
  fun service_otherMessageReachesEachListenerWhole() {
    val other = ArrayList<RemoteMessage>()
    // Keeps the default hashCode; both listeners must still get the message.
    val second = object : FirebaseEventListener() {
      override fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
        other.add(remoteMessage)
      }
    }
    helper.addEventListener(second)
    val message = RemoteMessage.Builder("app").addData("chat", "hi").build()

    service().onMessageReceived(message)
    idle()
    // Removed so it does not outlive this test on the singleton helper.
    helper.removeEventListener(second)

    // assertSame: each listener gets the very RemoteMessage given to the service, not a copy or
    // only its data.
    assertSame(message, messages.single())
    assertSame(message, other.single())
    assertTrue(notificationTitles().isEmpty())
  }

  @Test
  fun service_sdkDisabledNeitherShowsNorCallsListeners() {
    repository.storeSdkEnabled(false)
    val service = service()

    // Covers both message paths and the token path; with the SDK off, all three must do nothing.
    service.onMessageReceived(RemoteMessage.Builder("app").setData(platformPush("sale")).build())
    service.onMessageReceived(RemoteMessage.Builder("app").addData("chat", "hi").build())
    service.onNewToken("token-1")
    idle()

    assertTrue(notificationTitles().isEmpty())
    assertTrue(messages.isEmpty())
    assertNothingTracked()
  }

  @Test
  fun service_newTokenIsTrackedAsFetchedBySdk() {
    service().onNewToken("token-2")

    // A token from the service is recorded with the SDK as its source, while passPushToken records
    // the app.
    assertTracked("token-2", MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_MOE)
  }

  @Test
  fun service_newTokenIgnoredWhenRegistrationOffOptedOutOrBlank() {
    val service = service()
    // Three cases must track nothing: registration off, opted out, then a whitespace-only token.
    SdkConfig.getConfig().push.fcm.isRegistrationEnabled = false
    service.onNewToken("token-2")
    assertNothingTracked()

    SdkConfig.getConfig().push.fcm.isRegistrationEnabled = true
    repository.storePushOptedOut(true)
    service.onNewToken("token-2")
    assertNothingTracked()

    repository.storePushOptedOut(false)
    service.onNewToken("  ")
    assertNothingTracked()
  }

  // Listeners

  @Test
  fun listeners_addedTwiceCalledOnceAndRemovedNotCalled() {
    // A second add of the same listener; tokens later holds one entry, so it is called once.
    helper.addEventListener(listener)
    val removedTokens = ArrayList<String>()
    val removed = object : FirebaseEventListener() {
      override fun onTokenAvailable(token: String) {
        removedTokens.add(token)
      }
    }
    helper.addEventListener(removed)
    // Added and then removed before the token is passed, so removedTokens must stay empty.
    helper.removeEventListener(removed)

    helper.passPushToken(context, "token-1")
    idle()

    assertEquals(listOf("token-1"), tokens)
    assertTrue(removedTokens.isEmpty())
  }

  @Test
  fun listeners_oneThatThrowsDoesNotStopTheNextAndSetEventListenerAdds() {
    // Counts calls to the throwing listener: one for the token and one for the message.
    var thrown = 0
    val throwing = object : FirebaseEventListener() {
      override fun onTokenAvailable(token: String) {
        thrown++
        throw IllegalStateException("listener failed")
      }

      override fun onNonMoEngageMessageReceived(remoteMessage: RemoteMessage) {
        thrown++
        throw IllegalStateException("listener failed")
      }

      // Hash 0 puts this listener ahead of the shared one, so the shared one runs only if the
      // exception is contained.
      override fun hashCode() = 0
    }
    // This setter is deprecated; the shared listener still gets the token, so it adds rather than
    // replaces.
    @Suppress("DEPRECATION")
    helper.setEventListener(throwing)

    helper.passPushToken(context, "token-1")
    service().onMessageReceived(RemoteMessage.Builder("app").addData("chat", "hi").build())
    idle()
    helper.removeEventListener(throwing)

    // Two throws, yet the shared listener still got both the token and the message.
    assertEquals(2, thrown)
    assertEquals(listOf("token-1"), tokens)
    assertEquals(1, messages.size)
  }

  // Registering for a token

  @Test
  fun registration_offOrOptedOutDoesNotAskFirebase() {
    // Loaded by class name through reflection, as the core loads it.
    val handler = Class.forName("com.moengage.firebase.internal.FcmHandlerImpl")
        .getDeclaredConstructor().newInstance() as FcmHandler

    SdkConfig.getConfig().push.fcm.isRegistrationEnabled = false
    handler.registerForPushToken(context)
    SdkConfig.getConfig().push.fcm.isRegistrationEnabled = true
    repository.storePushOptedOut(true)
    handler.registerForPushToken(context)
    // Neither blocked case may reach the log line that the enabled, opted-in call below writes.
    assertTrue(logs().none { "Regular app registration" in it })

    repository.storePushOptedOut(false)
    handler.registerForPushToken(context)
    assertTrue(logs().any { "Regular app registration" in it })
  }

  @Test
  fun registration_senderIdFailureRetriesInForegroundUntilBackground() {
    // With a sender id and the app in the foreground, the test expects failed registration to be
    // retried every tokenRetryInterval.
    SdkConfig.getConfig().push.fcm.senderId = "1234"
    MoEngage.onAppStateChanged(context, true)

    helper.registerForToken(context)
    // Registration runs on a worker thread, so the log is polled.
    awaitLog("run() : Will try attempt to register for token.")

    // Going to the background notifies AppBackgroundListeners; the attempt count taken right after
    // must not grow over the next 2.5 s, more than two retry intervals.
    MoEngage.onAppStateChanged(context, false)
    val runs = logs().count { "run() : Will try attempt" in it }
    Thread.sleep(2_500)
    assertEquals(runs, logs().count { "run() : Will try attempt" in it })
  }

  @Test
  fun registration_senderIdFailureInBackgroundSchedulesNoRetry() {
    // A sender id is set, but the app stays in the background from setUp, so no retry may be
    // scheduled.
    SdkConfig.getConfig().push.fcm.senderId = "1234"
    val handler = Class.forName("com.moengage.firebase.PushHandlerImpl")
        .getDeclaredConstructor().newInstance() as PushHandler

    handler.registerForPushToken(context)
    // Waits for the sender-id step to log before checking that no retry was logged.
    awaitLog("processPushTokenForSenderId() : ")

    assertTrue(logs().none { "Will schedule token registration retry" in it })
  }

  // The older core interface

  @Test
  fun pushHandlerImpl_showsPayloadsAndPassesTokenAsApp() {
    val handler = Class.forName("com.moengage.firebase.PushHandlerImpl")
        .getDeclaredConstructor().newInstance() as PushHandler

    // The Bundle on the next line has no marker key, yet the test expects it shown too.
    handler.handlePushPayload(context, platformPush("from map"))
    handler.handlePushPayload(context, Bundle().apply { putString(MoEPushHelper.TITLE, "from bundle") })
    handler.passPushToken(context, "token-3")

    assertEquals(setOf("from map", "from bundle"), notificationTitles().toSet())
    // A token passed through PushHandler is recorded as coming from the app.
    assertTracked("token-3", MoEConstants.ATTRIBUTE_TOKEN_REGISTERED_APP)
  }
}
