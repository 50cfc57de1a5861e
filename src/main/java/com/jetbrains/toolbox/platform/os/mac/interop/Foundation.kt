package com.jetbrains.toolbox.platform.os.mac.interop

import com.sun.jna.FromNativeContext
import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeMapped
import com.sun.jna.Pointer

/** An Objective-C object reference (a pointer-sized value); [NIL] is the null object. */
data class ID(val value: Long = 0) : NativeMapped {
    fun toBoolean(): Boolean = value != 0L

    override fun fromNative(nativeValue: Any?, context: FromNativeContext?): Any = ID((nativeValue as Number).toLong())

    override fun toNative(): Any = value

    override fun nativeType(): Class<*> = java.lang.Long.TYPE

    companion object {
        val NIL = ID(0)
    }
}

/** Sends Objective-C messages through the runtime; loads it on first use, so it is touched only on macOS. */
object Foundation {
    private val objc: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }
    private val msgSend: Function by lazy { objc.getFunction("objc_msgSend") }

    fun createSelector(name: String): Pointer =
        objc.getFunction("sel_registerName").invokePointer(arrayOf(name))

    /** Sends [selector] to [id] with [args] (objects, selectors, numbers) and returns the result as an object. */
    fun invoke(id: ID, selector: String, vararg args: Any?): ID =
        ID(msgSend.invokeLong(arrayOf(id, createSelector(selector), *args)))
}
