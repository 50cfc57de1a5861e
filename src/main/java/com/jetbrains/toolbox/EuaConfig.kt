package com.jetbrains.toolbox

/**
 * Where the accepted version of one user agreement is recorded (the Windows registry value and
 * the Java preferences key) and which document it is; EAP builds have an agreement of their own.
 */
data class EuaConfig(
    val registryKeyName: String,
    val javaPrefsKeyName: String,
    val fileName: String,
    val isEap: Boolean,
)
