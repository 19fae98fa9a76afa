// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.push

import android.content.Context
import android.os.Bundle

/**
 * The older push interface; the core loads its implementation by class name.
 */
interface PushHandler {
  fun handlePushPayload(context: Context, pushPayload: Map<String, String>)
  fun handlePushPayload(context: Context, extras: Bundle)
  fun registerForPushToken(context: Context)
  fun passPushToken(context: Context, pushToken: String)
}
