// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.model

enum class AttributeType {
  DEVICE
}

class Attribute(val name: String, val value: Any, val type: AttributeType)
