package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color.Companion.Transparent
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn

@Composable
fun GatewayComponents(dialogManager: DialogManager) = SpacedColumn(getUnit(1)) {

    Component{
        Button("Nothing") {}
    }
    Component {
        Button("Disabled Button", enabled = false) {}
    }
    Component {
        Column {
            // The value is held by remember, so typed text survives recomposition. It starts
            // non-empty, so the warning below stays hidden until the field is cleared.
            var inputValue by remember { mutableStateOf("256")}
            // Clip and border use the same rounded shape so the outline follows the corners. The
            // field's own line is made transparent so this border is the only outline.
            Box(Modifier.size(getUnit(20))
                .clip(RoundedCornerShape(getUnit(3)))
                .border(1.dp, Orange500, RoundedCornerShape(getUnit(3)))) {
                TextField(
                    value = inputValue,
                    onValueChange = { inputValue = it },
                    singleLine = true,
                    placeholder = { Text("Input") },
                    unindicatedLine = Transparent
                )
            }

            // Only a truly empty string shows the warning. A single space counts as input and
            // hides it.
            if(inputValue.isEmpty()) {
                Text("It is empty", color = Orange400, fontSize = FontSize.small(), modifier = Modifier.padding(top = getUnit(1)))
            }
        }
    }
    Component {
        var text by remember { mutableStateOf("My new folder") }
        // The Box takes half the available width, and the field fills all of that Box, so the
        // field ends up half as wide as the row.
        Box(Modifier.fillMaxWidth(0.5f)) {
            TextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(1f),
                singleLine = true,
                placeholder = { Text("Input placeholder") }
            )
        }
    }

    Component {
        var input by remember { mutableStateOf("") }
        Box(Modifier.fillMaxWidth(0.5f)) {
            TextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(1f),
                singleLine = true,
                placeholder = { Text("Enter username/email") }
            )
        }
    }


    Component {
        // The initial value must match a DropdownItem label exactly, including the trailing "!",
        // for an item to show as selected.
        var selectedOption2 by remember { mutableStateOf("Option 4!") }
        Dropdown(selectedItem = selectedOption2, modifier = Modifier.width(getUnit(50)), onValueChanged = {
            selectedOption2 = it
        }) {
            DropdownItem("Option 1")
            DropdownItem("Option 2")
            DropdownItem("Option 3")
            DropdownItem("Option 4!")
        }
    }


    Component {
        Row {
            Checkbox(false) {}
            Text("Not checked by default")
        }
    }

    Component {
        Row {
            Checkbox(true) {}
            Text("Checked by default")
        }
    }

    Component {
        // Twelve items, enough to exercise a long dropdown list.
        var selectedOption by remember { mutableStateOf("Option 1") }
        Dropdown(selectedItem = selectedOption, modifier = Modifier.width(getUnit(50)), onValueChanged = {
            selectedOption = it
        }) {
            DropdownItem("Option 1")
            DropdownItem("Option 2")
            DropdownItem("Option 3")
            DropdownItem("Option 4")
            DropdownItem("Option 5")
            DropdownItem("Option 6")
            DropdownItem("Option 7")
            DropdownItem("Option 8")
            DropdownItem("Option 9")
            DropdownItem("Option 10")
            DropdownItem("Option 11")
            DropdownItem("Option 12")
        }
    }

    // One scope shared by all the dialog and toast components below
    val uiCoroutineScope = rememberCoroutineScope()

    Component {
        Column {
            Row {
                Button("Show toast") {
                    uiCoroutineScope.launch {
                        dialogManager.showToast(
                            message = "Long long test"
                        )
                    }
                }
                Button("Show toast with action") {
                    uiCoroutineScope.launch {
                        dialogManager.showToast(
                            message = "Sidenote: you probably want to use ActionToast for actions",
                            actionText = "Show dialog",
                            onAction = {
                                uiCoroutineScope.launch {
                                    dialogManager.showQuestionDialog(
                                        title = "Choose short answer",
                                        message = "Choose short answer and decide if this is good",
                                        positiveButtonText = "yes",
                                        negativeButtonText = "nope",
                                        questionProvider = {
                                            Question.YesNoQuestion()
                                        }
                                    )
                                }
                            }
                        )
                    }
                }
                Button("Action toast") {
                    uiCoroutineScope.launch {
                        dialogManager.showActionToast(
                            message = "Long action from toolbox",
                            actionText = "Show dialog",
                            severity = Severity.Warning,
                            onAction = {
                                uiCoroutineScope.launch {
                                    dialogManager.showQuestionDialog(
                                        title = "Choose short answer",
                                        message = "Choose short answer and decide if this is good",
                                        positiveButtonText = "short",
                                        negativeButtonText = "long",
                                        questionProvider = {
                                            Question.ShortAnswerQuestion(prepopulatedAnswer = "Longest possible answer")
                                        }
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    Component {
        Button ("Choose long answer") {
            uiCoroutineScope.launch {
                dialogManager.showQuestionDialog(
                    title = "Choose long answer",
                    message = "Choose long answer and decide if this is good",
                    positiveButtonText = "yes",
                    negativeButtonText = "nope",
                    questionProvider = {
                        Question.LongAnswerQuestion(prepopulatedAnswer = "default text")
                    }
                )
            }
        }
    }

    Component {
        Button("Alert") {
            uiCoroutineScope.launch {
                dialogManager.showAlertDialog(
                    title = "Discard changes",
                    message = "Are you sure you want to discard changes?",
                    okButtonText = "Discard",
                    cancellationText = "Cancel"
                )
            }
        }
    }

    Component {
        RadioGroup {
            // One radio item is drawn per ClickToProceed value, and only PROCEED shows as
            // selected. Clicking any item opens the same progress dialog with choices.
            for (selectionOption in ClickToProceed.values()) {
                RadioItem(selected = ClickToProceed.PROCEED == selectionOption, onClick = {
                    uiCoroutineScope.launch {
                        // The returned choice is the value attached to the picked Choice. The
                        // trailing block runs while the dialog is up and waits 3000 ms before it
                        // finishes.
                        val choice = dialogManager.showProgressDialogWithChoices(
                            title = "Are you sure?",
                            message = "Proceeding will allow the installation to continue",
                            choiceGroup = ChoiceGroup(
                                title = "Are you sure?",
                                choices = mutableListOf(
                                    Choice("Remove and continue anyway", ClickToProceed.PROCEED),
                                    Choice("Cancel", ClickToProceed.CANCEL)
                                )
                            )
                        ) {
                            kotlinx.coroutines.delay(3000)
                            colorsViaProvider
                        }

                        // A follow-up alert appears only when the returned choice is ERROR. Any
                        // other result ends here without a further dialog.
                        if (choice == ClickToProceed.ERROR) {
                            dialogManager.showAlertDialog(
                                title = "There was an error",
                                message = "Proceeding will not lead to anything good",
                                okButtonText = "Ok",
                                cancellationText = "Cancel"
                            )
                        }
                    }
                }
                ) {
                    Text(selectionOption.displayText())
                }
            }
        }
    }

    Component {
        Button("Show error dialog") {
            uiCoroutineScope.launch {
                dialogManager.showErrorDialog(
                    title = "Buzzdroid network error",
                    errorMessage = "Too many static fields",
                    details = null,
                    secondaryButtonText = "Close"
                )
            }
        }
    }

    Component {
        Button("Show progress dialog") {
            uiCoroutineScope.launch {
                dialogManager.showProgressDialog(
                    title = "Downloading",
                    details = "we are downloading something, trust us",
                    canBeCancelled = true
                ) {
                    // The block stands in for 3000 ms of work while the progress dialog is shown.
                    kotlinx.coroutines.delay(3000)
                    colorsViaProvider
                }
            }
        }
    }
}

/**
 * Every button here calls the view model directly. Nothing is launched in a coroutine, so no scope
 * is needed.
 */
@Composable
fun StationComponents(viewmodel :KitchenSinkViewModel) = Row(Modifier.fillMaxWidth()) {
    Component {
        Button("Hide and Show Widget") {
            viewmodel.hideAndShowWidget()
        }
    }
    Component {
        Button("Show test popup") {
            viewmodel.showBasicPopup()
        }
    }
    Component {
        Button("Show test window"){
            viewmodel.showTestWindow()
        }
    }

    Component {
        Button("Show test dialog") {
            viewmodel.showTestDialog()
        }
    }

    Component {
        // Each new value emitted by installedTools recomposes this component and rebuilds the
        // button list.
        val realToolList by viewmodel.installedTools.collectAsState()

        // For every tool show a popup button
        SpacedColumn(getUnit(1)) {
            // One button is drawn per installed tool, and an empty list draws none. The popup is
            // keyed by the tool's channelId, while the name and version are used only for the
            // label.
            realToolList.forEach {
                Button("Project popup for ${it.name} (${it.version})") {
                    viewmodel.showIdeProjectPopup(it.channelId)
                }
            }
        }
    }
}
