// Stand-in for the core SDK, which is not fetched: only the members the firebase module calls.
package com.moengage.core.internal.executor

import java.util.concurrent.Executors

interface Work {
  fun doWork()
}

/**
 * Runs work on a background thread, one at a time.
 */
class TaskManager private constructor() {

  private val executor = Executors.newSingleThreadExecutor()

  fun execute(work: Work) {
    executor.execute { work.doWork() }
  }

  companion object {
    private val instance = TaskManager()

    @JvmStatic
    fun getInstance(): TaskManager = instance
  }
}
