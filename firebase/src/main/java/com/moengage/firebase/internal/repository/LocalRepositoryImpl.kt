/*
 * Backs LocalRepository with the core storage repository. Each property or save call fetches that
 * repository anew from StorageProvider using the stored context and config, so no value is cached
 * here.
 */
package com.moengage.firebase.internal.repository

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.model.FeatureStatus

class LocalRepositoryImpl(private val context: Context, private val sdkConfig: SdkConfig): LocalRepository {
    override fun savePushToken(token: String) {
        // The token is written under the key "registration_id" and read back through
        // pushTokens.fcmToken.
        StorageProvider.getRepository(context, sdkConfig).storePushToken("registration_id", token)
    }

    override val pushToken: String
        get() = StorageProvider.getRepository(context, sdkConfig).pushTokens.fcmToken

    override val isPushNotificationOptedOut: Boolean
        get() = StorageProvider.getRepository(context, sdkConfig).devicePreferences.isPushOptedOut

    override val featureStatus: FeatureStatus
        get() = StorageProvider.getRepository(context, sdkConfig).featureStatus
}
