package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.log.BootstrapLogger
import com.sun.jna.Native

/**
 * A per-user System V semaphore: the key is made from the home directory and [id]. The creator
 * sets [initialValue] and then changes the last-operation time, which tells the processes that
 * attach at the same moment that the value is ready (semget alone leaves it undefined).
 */
class Semaphore(private val logger: BootstrapLogger, private val id: Int, private val initialValue: Int) {
    private lateinit var semaphore: XSISemaphore

    fun createOrAttach() {
        val sysCalls = XSISemaphoreSysCalls.INSTANCE
        val key = sysCalls.ftok(System.getProperty("user.home"), id)
        check(key != -1) { "ftok failed: ${Native.getLastError()}" }
        val created = sysCalls.semget(key, 1, XSISemaphoreConstants.IPC_CREAT or XSISemaphoreConstants.IPC_EXCL or 0x180)
        if (created != -1) {
            semaphore = XSISemaphore(created)
            check(semaphore.setValue(initialValue) != -1) { "semctl(SETVAL) failed: ${Native.getLastError()}" }
            check(semaphore.noopWithOtimeChange() != -1) { "semop failed: ${Native.getLastError()}" }
            logger.info("Created semaphore $semaphore")
            return
        }
        val error = Native.getLastError()
        check(error == XSISemaphoreConstants.EEXIST) { "semget failed: $error" }
        val attached = sysCalls.semget(key, 1, 0x180)
        check(attached != -1) { "semget failed: ${Native.getLastError()}" }
        semaphore = XSISemaphore(attached)
        // Wait up to 5 seconds for the creator to finish the initialisation
        repeat(50) {
            if ((semaphore.getOtime()?.toLong() ?: 0L) != 0L) {
                logger.info("Attached to semaphore $semaphore")
                return
            }
            Thread.sleep(100)
        }
        error("Semaphore $semaphore was never initialised")
    }

    /** Takes the semaphore without waiting; the kernel gives it back when this process exits. */
    fun tryAcquire(): Boolean = semaphore.take() != -1

    fun release() {
        semaphore.setValue(initialValue)
    }
}
