/*
 * Uses a semaphore to decide whether this process is the main application instance or a secondary
 * one. tryAcquireMainInstance attaches to or creates the semaphore and tries to take it. Only on
 * success does it store a handler, so that releaseMainInstance later releases the semaphore. Any
 * failure is logged, secondary-instance logging is started, and the process exits.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlin.system.exitProcess

/**
 * A semaphore-based implementation of application start lock for Unix systems.
 */
class UnixApplicationStartLock : ApplicationStartLock() {
    /**
     * Stays empty unless the semaphore was acquired, so releaseMainInstance does nothing for a
     * secondary instance.
     */
    private var releaseHandler: () -> Unit = {}

    override fun tryAcquireMainInstance(bootstrapLogger: BootstrapLogger): Boolean {
        require(Os.isUnix()) {
            "This is a Unix-specific implementation"
        }

        return try {
            val primaryLock = Semaphore(bootstrapLogger, 205, 1)
            try {
                primaryLock.createOrAttach()
            } catch (e: Throwable) {
                bootstrapLogger.error(e, "Failed to initialize Toolbox application")
                bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                // Exit code 43 marks a failure to set up the semaphore, while 44 below marks any
                // other failure in this method.
                exitProcess(43)
            }

            // A true result makes this process the main instance, and false makes it a secondary
            // one.
            val isMainInstance = primaryLock.tryAcquire()
            if (isMainInstance) {
                releaseHandler = {
                    primaryLock.release()
                }
                bootstrapLogger.info("Running as main instance")
            } else {
                bootstrapLogger.info("Running as secondary instance")
            }
            isMainInstance
        } catch (e: Throwable) {
            bootstrapLogger.error(e, "Failed to determine if this is the main instance")
            bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            exitProcess(44)
        }
    }

    override fun releaseMainInstance(bootstrapLogger: BootstrapLogger) {
        releaseHandler.invoke()
    }
}
