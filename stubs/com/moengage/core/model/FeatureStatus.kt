// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.model

class FeatureStatus(val isSdkEnabled: Boolean)
