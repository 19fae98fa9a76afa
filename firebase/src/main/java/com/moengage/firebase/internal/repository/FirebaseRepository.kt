/*
 * Passes every token, opt-out and feature-status access straight to the wrapped LocalRepository
 * without adding logic.
 */
package com.moengage.firebase.internal.repository

import com.moengage.core.model.FeatureStatus

/**
 * Token and device related operations, delegated to the [LocalRepository]
 */
internal class FirebaseRepository constructor(private val localRepository: LocalRepository): LocalRepository {

    override val featureStatus: FeatureStatus
        get() = localRepository.featureStatus

    override val pushToken: String
        get() = localRepository.pushToken

    override val isPushNotificationOptedOut: Boolean
        get() = localRepository.isPushNotificationOptedOut

    /**
     * Saving writes through, so the next pushToken read returns this value.
     */
    override fun savePushToken(token: String) {
        localRepository.savePushToken(token)
    }
}
