// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core

import android.content.Context
import com.moengage.core.listeners.AppBackgroundListener

class MoECallbacks private constructor() {

  private val appBackgroundListeners = LinkedHashSet<AppBackgroundListener>()

  fun addAppBackgroundListener(listener: AppBackgroundListener) {
    appBackgroundListeners.add(listener)
  }

  internal fun notifyAppBackground(context: Context) {
    for (listener in appBackgroundListeners) {
      listener.onAppBackground(context)
    }
  }

  companion object {
    private val instance = MoECallbacks()

    @JvmStatic
    fun getInstance(): MoECallbacks = instance
  }
}
