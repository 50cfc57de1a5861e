/*
 * A function object replaces the held Compose mutable state's value with each uninstall info it
 * receives, discarding the previous one.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState

private class UninstallInfoHandler(
    private val newUninstallingToolState: MutableState<NewToolUninstallInfo>
) : (NewToolUninstallInfo) -> Unit {
    override fun invoke(uninstallInfo: NewToolUninstallInfo) {
        newUninstallingToolState.value = uninstallInfo
    }
}
