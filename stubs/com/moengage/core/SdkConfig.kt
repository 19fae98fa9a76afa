// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core

/**
 * The one configuration of the app, set up at start.
 */
class SdkConfig private constructor() {

  val push = PushConfig()

  companion object {
    private val config = SdkConfig()

    @JvmStatic
    fun getConfig(): SdkConfig = config
  }
}

class PushConfig {
  val fcm = FcmConfig()

  /** Seconds before a failed token registration is tried again. */
  var tokenRetryInterval: Long = 20
}

class FcmConfig {
  var senderId: String? = null
  var isRegistrationEnabled: Boolean = true
}
