// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.model.FeatureStatus

object StorageProvider {

  private var repository: CoreRepository? = null

  /** One repository for the app, made from the first context asked with. */
  @JvmStatic
  @Synchronized
  fun getRepository(context: Context, sdkConfig: SdkConfig): CoreRepository =
      repository ?: CoreRepository(context.applicationContext).also { repository = it }
}

/**
 * The core's storage over the app's SharedPreferences.
 */
class CoreRepository(context: Context) {

  private val preferences = context.getSharedPreferences("moe_core", Context.MODE_PRIVATE)

  fun storePushToken(key: String, token: String) {
    preferences.edit().putString(key, token).apply()
  }

  val pushTokens: PushTokens
    get() = PushTokens(preferences.getString("registration_id", "") ?: "")

  val devicePreferences: DevicePreferences
    get() = DevicePreferences(preferences.getBoolean(PUSH_OPTED_OUT, false))

  val featureStatus: FeatureStatus
    get() = FeatureStatus(preferences.getBoolean(SDK_ENABLED, true))

  /** The app's settings: push opt-out. */
  fun storePushOptedOut(optedOut: Boolean) {
    preferences.edit().putBoolean(PUSH_OPTED_OUT, optedOut).apply()
  }

  /** The app's settings: the SDK on or off. */
  fun storeSdkEnabled(enabled: Boolean) {
    preferences.edit().putBoolean(SDK_ENABLED, enabled).apply()
  }

  private companion object {
    const val PUSH_OPTED_OUT = "push_opted_out"
    const val SDK_ENABLED = "sdk_enabled"
  }
}

class PushTokens(val fcmToken: String)

class DevicePreferences(val isPushOptedOut: Boolean)
