// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.logger

import android.util.Log

object Logger {

  private const val TAG = "MoE"

  @JvmStatic
  fun v(message: String) {
    Log.v(TAG, message)
  }

  @JvmStatic
  fun w(message: String) {
    Log.w(TAG, message)
  }

  @JvmStatic
  fun e(message: String, throwable: Throwable?) {
    Log.e(TAG, message, throwable)
  }
}
