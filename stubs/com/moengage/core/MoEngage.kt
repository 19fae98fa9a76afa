// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core

import android.content.Context

/**
 * Keeps the app's foreground state; the host says when it changes.
 */
object MoEngage {

  @Volatile
  private var isForeground = false

  @JvmStatic
  fun isAppForeground(): Boolean = isForeground

  /** Going to the background calls every registered AppBackgroundListener. */
  @JvmStatic
  fun onAppStateChanged(context: Context, foreground: Boolean) {
    isForeground = foreground
    if (!foreground) {
      MoECallbacks.getInstance().notifyAppBackground(context)
    }
  }
}
