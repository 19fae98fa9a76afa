// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.push.fcm

import android.content.Context

/**
 * The core loads its implementation by class name.
 */
interface FcmHandler {
  fun registerForPushToken(context: Context)
}
