/*
 * Decides at startup whether this process becomes the main instance or a secondary one. A
 * platform-specific lock is created once per process and cached. Holding that lock leads to
 * starting the main IPC through the factory, and being refused it leads to the secondary IPC.
 * Logging is switched to the flavor that matches the outcome, and if starting the main IPC throws,
 * the lock is released so it is not left held. Callers either accept whichever role results or
 * keep waiting for the main role.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

sealed class ApplicationStartLock {
    /**
     * True means this process now holds the lock. False is treated by the callers below as another
     * process holding it.
     */
    protected abstract fun tryAcquireMainInstance(logger: BootstrapLogger): Boolean

    protected abstract fun releaseMainInstance(logger: BootstrapLogger)

    companion object {
        private var lock: ApplicationStartLock? = null

        // Builds the lock lazily under the companion's monitor, so concurrent first calls share
        // one instance. Later calls return the cached lock.
        private fun getLock(): ApplicationStartLock {
            return synchronized(this@Companion) {
                if (ApplicationStartLock.Companion.lock == null) {
                    val lock = when (Os.Companion.current) {
                        Os.Windows -> Win32ApplicationStartLock()
                        Os.Linux, Os.Mac -> UnixApplicationStartLock()
                    }

                    ApplicationStartLock.Companion.lock = lock
                    lock
                } else {
                    ApplicationStartLock.Companion.lock!!
                }
            }
        }

        private fun acquireMainInstance(applicationLock: ApplicationStartLock, logger: BootstrapLogger): Boolean {
            try {
                val v = applicationLock.tryAcquireMainInstance(logger)
                logger.info("application lock acquired: $v")
                return v
            } catch (e: Throwable) {
                // Logging is set to the secondary flavor before reporting, since no role is
                // established yet, and the error is then rethrown.
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                logger.error("Failed to try acquiring the application lock", e)
                throw e
            }
        }

        // Logging starts only after main() returns, so tryLockInternal sets up logging itself when
        // main() throws.
        private suspend fun handleMainInstance(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): MainInstance {
            return ipcFactory.main().also {
                logger.startLoggingWithTinyLog(AppFlavor.MainInstance)
            }
        }

        private fun handleSecondaryInstance(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): SecondaryInstance {
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            return ipcFactory.secondary()
        }

        private suspend fun tryLockInternal(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): MainInstance? {
            val lock = getLock()
            val isApplicationLockAcquired = acquireMainInstance(lock, logger)

            // Both public entry points read null as a refused lock.
            if (!isApplicationLockAcquired) return null

            try {
                return handleMainInstance(logger, ipcFactory)
            } catch (e: Throwable) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                logger.warn("Failed to start the main instance IPC, releasing the application lock", e)
                // Releasing before rethrowing means a later acquisition of the same lock can
                // succeed.
                lock.releaseMainInstance(logger)
                throw e
            }
        }

        suspend fun tryLockOrHandleSecondary(
            logger: BootstrapLogger,
            ipcFactory: IpcInstanceFactory
        ): IpcStartResult {
            return try {
                tryLockInternal(logger, ipcFactory)
            } catch (e: Throwable) {
                // By this point tryLockInternal has already released the lock and switched logging
                // to the secondary flavor, so only the secondary IPC is started here.
                if (e is IpcMainInstanceIsAlreadyRunningException) {
                    logger.warn("Application lock was acquired, but main instance is already running. Will be a secondary instance.", e)
                    return ipcFactory.secondary()
                } else {
                    logger.error("Failed to start the main instance IPC", e)
                    throw e
                }

            } ?: handleSecondaryInstance(logger, ipcFactory)
        }

        // A refused lock is retried until the timeout, after which the error below is
        // raised.
        suspend fun lockMainInstance(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): MainInstance = withTimeoutOrNull(60.toDuration(DurationUnit.SECONDS)) {
            // With one-second pauses, about sixty attempts fit before the timeout cancels the
            // loop. An exception from tryLockInternal ends the loop immediately and is not
            // retried.
            var instance = tryLockInternal(logger, ipcFactory)
            while (instance == null) {
                delay(1.toDuration(DurationUnit.SECONDS))
                instance = tryLockInternal(logger, ipcFactory)
            }
            instance
        } ?: error("Failed to acquire the application lock in 60 seconds")

        // Releases whatever lock getLock caches, creating one first if none exists yet.
        internal fun releaseLockForTests(bootstrapLogger: BootstrapLogger) {
            getLock().releaseMainInstance(bootstrapLogger)
        }
    }
}
