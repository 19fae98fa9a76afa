// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.utils

object MoEUtils {

  @JvmStatic
  fun isEmptyString(value: String?): Boolean = value == null || value.isBlank()
}
