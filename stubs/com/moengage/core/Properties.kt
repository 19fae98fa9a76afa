// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core

/**
 * An event's attributes, and whether the event counts as a user interaction.
 */
class Properties {

  val attributes = LinkedHashMap<String, Any>()

  var isInteractive = true
    private set

  fun addAttribute(name: String, value: Any): Properties {
    attributes[name] = value
    return this
  }

  fun setNonInteractive(): Properties {
    isInteractive = false
    return this
  }
}
