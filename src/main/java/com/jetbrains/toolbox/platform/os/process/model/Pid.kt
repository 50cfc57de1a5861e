package com.jetbrains.toolbox.platform.os.process.model

import kotlinx.serialization.Serializable

/** An operating system process id. */
@Serializable
@JvmInline
value class Pid(val value: Long) {
    override fun toString() = value.toString()
}
