/*
 * Wraps the shared Dialog as a yes/no prompt whose primary action calls answer(true) and whose
 * dismiss action calls answer(false), so the caller gets a single Boolean callback. The caller's
 * body is laid out in a Column aligned to the top start.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import org.jetbrains.crystal.EventGenerator

/**
 * Dialog used to ask for confirmation from the user such as 'yes' or 'no'
 */
@Composable
fun ConfirmationDialog(
    yesButtonLabel: String? =
        LocalI18n.current.tr("Yes"),
    noButtonLabel: String? =
        LocalI18n.current.tr("No"),
    modifier: Modifier? = Modifier,
    answer: (Boolean) -> Unit,
    titleContent: (@Composable () -> Unit)? = null,
    bodyContent: @Composable ColumnScope.() -> Unit
) {
    // A null yes label becomes an empty string, while a null no label is passed on as null. Both
    // handlers ignore the EventGenerator and are remembered keyed on answer, so they are rebuilt
    // only when answer changes.
    Dialog(
        primaryButton = yesButtonLabel.orEmpty(),
        onPrimaryAction = remember(answer) {
            { _: EventGenerator ->
                answer.invoke(true)
            }
        },
        modifier = modifier ?: Modifier,
        dismissButton = noButtonLabel,
        onDismissAction = remember(answer) {
            { _: EventGenerator ->
                answer.invoke(false)
            }
        },
        content = {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The Column's scope is passed as the receiver so bodyContent can use ColumnScope
                // modifiers.
                bodyContent.invoke(this)
            }
        },
        titleContent = titleContent
    )
}
