package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure

/** The System V (XSI) semaphore calls of the C library. */
interface XSISemaphoreSysCalls : Library {
    fun ftok(path: String, id: Int): Int
    fun semget(key: Int, nsems: Int, semflg: Int): Int
    fun semctl(semid: Int, semnum: Int, cmd: Int, arg: Pointer?): Int

    /** macOS on ARM passes variadic arguments on the stack, after the register slots. */
    fun semctl(
        semid: Int, semnum: Int, cmd: Int,
        pad1: NativeLong, pad2: NativeLong, pad3: NativeLong, pad4: NativeLong, pad5: NativeLong,
        arg: Pointer?,
    ): Int

    fun semop(semid: Int, sops: Array<Structure>, nsops: Int): Int

    companion object {
        val INSTANCE: XSISemaphoreSysCalls by lazy { Native.load("c", XSISemaphoreSysCalls::class.java) }
    }
}

/** The constants of sys/ipc.h and sys/sem.h that differ between Linux and macOS. */
object XSISemaphoreConstants {
    const val IPC_CREAT = 0x200
    const val IPC_EXCL = 0x400
    const val IPC_NOWAIT = 0x800
    const val IPC_STAT = 2
    const val SEM_UNDO = 0x1000
    const val EEXIST = 17
    val GETVAL = if (Os.isMac()) 5 else 12
    val SETVAL = if (Os.isMac()) 8 else 16
}

@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("sem_num", "sem_op", "sem_flg")
open class sembuf : Structure() {
    @JvmField var sem_num: Short = 0
    @JvmField var sem_op: Short = 0
    @JvmField var sem_flg: Short = 0
}

/** struct semid_ds of 64-bit Linux: a 48-byte ipc_perm, then the times and counters. */
@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("sem_perm", "sem_otime", "reserved1", "sem_ctime", "reserved2", "sem_nsems", "reserved3", "reserved4")
open class linux_semid_ds : Structure() {
    @JvmField var sem_perm = ByteArray(48)
    @JvmField var sem_otime = NativeLong(0)
    @JvmField var reserved1 = NativeLong(0)
    @JvmField var sem_ctime = NativeLong(0)
    @JvmField var reserved2 = NativeLong(0)
    @JvmField var sem_nsems = NativeLong(0)
    @JvmField var reserved3 = NativeLong(0)
    @JvmField var reserved4 = NativeLong(0)
}

/** struct semid_ds of macOS (packed to 4 bytes): a 24-byte ipc_perm, then the semaphore fields. */
@Suppress("ClassName", "PropertyName")
@Structure.FieldOrder("sem_perm", "sem_base", "sem_nsems", "pad0", "sem_otime", "sem_pad1", "sem_ctime", "sem_pad2", "sem_pad3")
open class darwin_semid_ds : Structure(ALIGN_NONE) {
    @JvmField var sem_perm = ByteArray(24)
    @JvmField var sem_base = 0
    @JvmField var sem_nsems: Short = 0
    @JvmField var pad0: Short = 0
    @JvmField var sem_otime = NativeLong(0)
    @JvmField var sem_pad1 = 0
    @JvmField var sem_ctime = NativeLong(0)
    @JvmField var sem_pad2 = 0
    @JvmField var sem_pad3 = IntArray(4)
}
