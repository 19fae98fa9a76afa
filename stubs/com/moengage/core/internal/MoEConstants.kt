// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal

object MoEConstants {
  /** The token was handed in by the app. */
  const val ATTRIBUTE_TOKEN_REGISTERED_APP = "App"

  /** The token was fetched by the SDK. */
  const val ATTRIBUTE_TOKEN_REGISTERED_MOE = "MoE"
}
