// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.storage.StorageProvider

/**
 * Records what would go to the platform's servers.
 */
class MoEDispatcher private constructor() {

  val deviceAddManager = DeviceAddManager()

  /** Device attributes by name. */
  val deviceAttributes = LinkedHashMap<String, Attribute>()

  fun setDeviceAttribute(attribute: Attribute) {
    deviceAttributes[attribute.name] = attribute
  }

  companion object {
    private val instance = MoEDispatcher()

    @JvmStatic
    fun getInstance(context: Context): MoEDispatcher = instance
  }
}

class DeviceAddManager {

  /** The tokens registered with the platform, in order. */
  val registeredTokens = ArrayList<String>()

  /** Registers the stored token. */
  fun registerFcmToken(context: Context) {
    registeredTokens.add(
        StorageProvider.getRepository(context, SdkConfig.getConfig()).pushTokens.fcmToken)
  }
}
