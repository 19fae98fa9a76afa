/*
 * Defines the token storage, push opt-out flag and SDK feature status that token handling reads
 * and writes.
 */
package com.moengage.firebase.internal.repository

import com.moengage.core.model.FeatureStatus

interface LocalRepository {
    fun savePushToken(token: String)
    val pushToken: String
    val isPushNotificationOptedOut: Boolean
    val featureStatus: FeatureStatus
}
