// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.pushbase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

/**
 * Shows a push from the platform as an Android notification.
 */
class MoEPushHelper private constructor() {

  private var notificationId = 0

  /** True when the payload carries the platform's marker key. */
  fun isFromMoEngagePlatform(pushPayload: Map<String, String>): Boolean =
      pushPayload.containsKey(PLATFORM_MARKER)

  fun handlePushPayload(context: Context, pushPayload: Map<String, String>) {
    val extras = Bundle()
    for ((key, value) in pushPayload) {
      extras.putString(key, value)
    }
    handlePushPayload(context, extras)
  }

  fun handlePushPayload(context: Context, extras: Bundle) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))
    val notification = Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(extras.getString(TITLE))
        .setContentText(extras.getString(TEXT))
        .build()
    manager.notify(++notificationId, notification)
  }

  companion object {
    const val PLATFORM_MARKER = "moe_platform_push"
    const val TITLE = "title"
    const val TEXT = "text"
    private const val CHANNEL_ID = "moe_push"
    private val instance = MoEPushHelper()

    @JvmStatic
    fun getInstance(): MoEPushHelper = instance
  }
}
