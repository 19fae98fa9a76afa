/*
 * Lazily builds one shared FirebaseRepository on first call, using double-checked locking on a
 * private lock.
 */
package com.moengage.firebase.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.firebase.internal.repository.FirebaseRepository
import com.moengage.firebase.internal.repository.LocalRepositoryImpl

/**
 * Injects dependencies into the modules
 *
 */
internal object Injection {

  private var repository: FirebaseRepository? = null
  private val lock = Any()

  fun getRepository(context: Context): FirebaseRepository {
    if (repository == null) {
      synchronized(lock) {
        if (repository == null) {
          val config = SdkConfig.getConfig()
          // The context and config are read only on this first construction; later calls return
          // the cached repository and ignore their context.
          repository = FirebaseRepository(LocalRepositoryImpl(context, config))
        }
      }
    }
    return repository!!
  }

}
