/*
 * Prefix added to every log tag in this module.
 */
package com.moengage.firebase.internal

internal const val MODULE_TAG = "FCM_5.1.01_"
