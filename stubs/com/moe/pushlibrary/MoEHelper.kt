// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moe.pushlibrary

import android.content.Context
import com.moengage.core.Properties

/**
 * Records the tracked events that would go to the platform's servers.
 */
class MoEHelper private constructor() {

  /** Event names with their properties, in order. */
  val trackedEvents = ArrayList<Pair<String, Properties>>()

  fun trackEvent(eventName: String, properties: Properties) {
    trackedEvents.add(eventName to properties)
  }

  companion object {
    private val instance = MoEHelper()

    @JvmStatic
    fun getInstance(context: Context): MoEHelper = instance
  }
}
