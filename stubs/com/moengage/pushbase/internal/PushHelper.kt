// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.pushbase.internal

import android.content.Context
import android.os.Bundle
import com.moengage.pushbase.MoEPushHelper

class PushHelper private constructor() {

  fun handlePushPayload(context: Context, pushPayload: Bundle) {
    MoEPushHelper.getInstance().handlePushPayload(context, pushPayload)
  }

  fun handlePushPayload(context: Context, pushPayload: Map<String, String>) {
    MoEPushHelper.getInstance().handlePushPayload(context, pushPayload)
  }

  companion object {
    private val instance = PushHelper()

    @JvmStatic
    fun getInstance(): PushHelper = instance
  }
}
