// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.listeners

import android.content.Context

interface AppBackgroundListener {
  fun onAppBackground(context: Context)
}
