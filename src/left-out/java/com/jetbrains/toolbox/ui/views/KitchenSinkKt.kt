/*
 * Builds a gallery of sample controls inside a VerticalZebra, with each control wrapped in a
 * Component. The first group is buttons whose click handlers do nothing. The second group is
 * buttons that launch coroutines in the composition's coroutine scope to show dialogs through the
 * given DialogManager. Each of those click handlers is remembered, keyed on the scope and the
 * manager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

@Composable
private fun GatewayComponents(dialogManager: DialogManager) {
    VerticalZebra {
        // These handlers are empty, so clicking the buttons has no effect.
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Wrapped button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Button", onClick = {}) }
        Component { Button("Filter", onClick = {}) }

        // Scope shared by the dialog buttons below; the remembered click handlers launch into it.
        val uiCoroutineScope = rememberCoroutineScope()

        // The four helpers get the same scope and manager as the inline buttons below.
        Component { gatewayComponentsLambda00(uiCoroutineScope, dialogManager) }
        Component { gatewayComponentsLambda01(uiCoroutineScope, dialogManager) }
        Component { gatewayComponentsLambda02(uiCoroutineScope, dialogManager) }
        Component { gatewayComponentsLambda03(uiCoroutineScope, dialogManager) }

        Component {
            // Keying remember on both inputs keeps one handler across recompositions. A new one is
            // built only when the scope or the manager changes.
            val function = remember(uiCoroutineScope, dialogManager) {
                fun() {
                    uiCoroutineScope.launch {
                        showHostKeyVerificationFailed(dialogManager)
                    }
                }
            }
            Button("Show HostKeyVerificationFailed", onClick = function)
        }

        Component {
            val function = remember(uiCoroutineScope, dialogManager) {
                fun() {
                    uiCoroutineScope.launch {
                        showTooWidePermissions(dialogManager)
                    }
                }
            }
            Button("Show TooWidePermissions environment error", onClick = function)
        }

        Component {
            val function = remember(uiCoroutineScope, dialogManager) {
                fun() {
                    // The Job is kept so that the second coroutine can receive it and cancel the
                    // dialog.
                    val job = uiCoroutineScope.launch {
                        showDialogAndAutoCancel(dialogManager)
                    }
                    // This is a sibling coroutine in the same scope, not a child of job, so
                    // cancelling job leaves it running.
                    uiCoroutineScope.launch {
                        cancelAfterTwoSeconds(job)
                    }
                }
            }
            Button("Show dialog and auto-cancel after 2 seconds", onClick = function)
        }
    }
}
