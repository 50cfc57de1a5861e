/*
 * Holds two mutable client flags, installed and readyToUninstall, both false by default.
 */
package com.jetbrains.toolbox.viewmodel

public data class JBClientState(var installed: Boolean = false, var readyToUninstall: Boolean = false)
