/*
 * Creates an executor whose daemon threads are started on demand, up to maximumPoolSize, named by
 * prefix plus a counter, and dropped after 30 idle seconds.
 */
package com.jetbrains.toolbox.common.concurrent

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

fun namedThreadPool(
  prefix: String,
  maximumPoolSize: Int,
  threadPriority: Int
) = ThreadPoolExecutor(
  0,
  maximumPoolSize,
  30L,
  TimeUnit.SECONDS,
  SynchronousQueue(),
  object : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(r: Runnable): Thread {
      return Thread(r, "$prefix ${count.getAndIncrement()}").apply {
        isDaemon = true
        priority = threadPriority
      }
    }
  }
)
