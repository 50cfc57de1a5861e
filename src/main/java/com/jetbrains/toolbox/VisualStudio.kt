/*
 * Exposes a top-level key whose JVM getter name is fixed by annotation.
 */
package com.jetbrains.toolbox

@get:JvmName("getVS_INSTANCE_ID_KEY")
val VS_INSTANCE_ID_KEY = ""
