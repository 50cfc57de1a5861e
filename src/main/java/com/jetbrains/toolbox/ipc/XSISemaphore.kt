package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure

class XSISemaphore(val semid: Int) {
  fun setValue(value: Int): Int {
    return semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.SETVAL, Pointer.createConstant(value))
  }

  fun getValue(): Int {
    return semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.GETVAL, null)
  }

  fun getOtime(): NativeLong? {
    // the semid_ds structure layout is specific to the OS
    val (semidDs, semOtime) = when (Os.current) {
      Os.Linux -> linux_semid_ds().let { it to { it.sem_otime } }
      Os.Mac -> darwin_semid_ds().let { it to { it.sem_otime } }
      else -> error("Unsupported OS")
    }
    // Copies the struct to native memory before the kernel fills it; read() below copies the
    // result back.
    semidDs.write()

    if (-1 != semctlUniversal(XSISemaphoreSysCalls.INSTANCE, semid, XSISemaphoreConstants.IPC_STAT, semidDs.pointer)) {
      semidDs.read()
      return semOtime()
    }
    return null
  }

  fun take(): Int {
    // With IPC_NOWAIT this fails at once when the value is already 0.
    return semop(-1)
  }

  /**
   * We need to change the "last operation time" for the semaphore here, so we do a noop operation involving two
   * basic operations, but producing the final value being the same as the initial one.
   */
  fun noopWithOtimeChange(): Int {
    // All ops in one semop call apply atomically and in order, so +1 first keeps the -1 from
    // failing at zero.
    return semop(1, -1)
  }

  private fun semop(vararg ops: Short): Int {
    // semop expects a contiguous array, which toArray allocates.
    val opsStructs: Array<Structure> = sembuf().toArray(ops.size)
    ops.forEachIndexed { index, op ->
      (opsStructs[index] as sembuf).let {
        // Only the first semaphore in the set is used.
        it.sem_num = 0.toShort()
        it.sem_op = op // Operation to be executed
        // SEM_UNDO makes the kernel revert these ops when the process exits; IPC_NOWAIT makes
        // semop return -1 instead of blocking.
        it.sem_flg = (XSISemaphoreConstants.SEM_UNDO or XSISemaphoreConstants.IPC_NOWAIT).toShort()
      }
    }
    return XSISemaphoreSysCalls.INSTANCE.semop(semid, opsStructs, opsStructs.size)
  }

  private fun semctlUniversal(sysCalls: XSISemaphoreSysCalls, semid: Int, cmd: Int, arg: Pointer?): Int {
    val result = if (Os.isMac() && Platform.isARM()) {
      // On macOS ARM the argument is preceded by NativeLong padding arguments
      sysCalls.semctl(semid, 0, cmd, NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0), NativeLong(0), arg)
    } else if (Os.isLinux() || Os.isMac()) {
      sysCalls.semctl(semid, 0, cmd, arg)
    } else {
      error("Unsupported OS or platform")
    }
    return result
  }

  override fun toString(): String {
    return semid.toString()
  }
}
