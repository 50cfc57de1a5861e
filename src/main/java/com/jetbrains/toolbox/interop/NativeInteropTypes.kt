package com.jetbrains.toolbox.interop

import com.sun.jna.Callback
import com.sun.jna.Structure
import com.sun.jna.WString

/** A shortcut's target and description as the native interop library reads them; it frees the struct. */
@Structure.FieldOrder("target", "description")
open class LnkInfo : Structure(), Structure.ByValue {
    @JvmField var target: WString? = null
    @JvmField var description: WString? = null
}

/** Called by the native interop library for each installed Visual Studio 2017 or later. */
fun interface VisualStudio2017InstanceCallback : Callback {
    fun invoke(instanceId: WString, displayName: WString, version: WString, buildNumber: WString, installPath: WString)
}
