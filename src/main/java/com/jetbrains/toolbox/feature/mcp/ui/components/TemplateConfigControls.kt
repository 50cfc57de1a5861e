/*
 * Compose form controls for editing the user configuration parameters of an MCP template, each
 * built around a FieldDescriptor. Every control reads the descriptor's valueState, a flow of
 * UserMcpConfigArgument, and its errorState. It writes edits back into valueState as a
 * ValueArgument, or as null for blank text in most fields. When an error is present, it replaces
 * the field's description. The text-based fields keep a local TextFieldValue that is seeded once
 * from valueState, while the boolean, file and project-path controls re-read valueState on every
 * recomposition. Private helpers convert arguments to strings or booleans and build the hint text
 * from the parameter's required, min and max settings.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.PasswordInput
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Shared by the template fields: zero horizontal padding and zero vertical padding in the app's
 * unit.
 */
private val TemplateFieldPaddings = PaddingValues(0.dp, 0.unit)

@Composable
fun PasswordUserConfigField(
    field: FieldDescriptor,
) {
    // Remembered without a key, so only the value present at first composition seeds the text; a
    // null or non-ValueArgument value starts as empty text.
    var tfv by remember {
        mutableStateOf(
            TextFieldValue(
                asString(field.valueState.value) ?: ""
            )
        )
    }

    // Collected so the field recomposes whenever validation sets or clears an error.
    val errorText by field.errorState.collectAsState()

    Field(
        paddings = TemplateFieldPaddings,
        description = {
            errorText?.let {
                // The error text takes the place of the description instead of being shown beside
                // it.
                ErrorText(it)
            } ?: FieldDescription(field.dxtConfig)
        },
    ) {
        // Typing changes only the local text, and valueState is written only on propagate. Here
        // blank text is stored as ValueArgument("") rather than null, unlike the other text
        // fields.
        PasswordInput(
            value = tfv,
            onValueChange = {
                tfv = it
            },
            onValuePropagate = {
                tfv = it
                field.valueState.value = UserMcpConfigArgument.ValueArgument(it.text)
            },
            placeholder = field.dxtConfig.title,
            isErrorValue = errorText != null,
        )
    }
}

@Composable
fun StringUserConfigField(
    field: FieldDescriptor,
) {
    var tfv by remember {
        mutableStateOf(
            TextFieldValue(
                asString(field.valueState.value) ?: ""
            )
        )
    }

    val errorText by field.errorState.collectAsState()

    Field(
        paddings = TemplateFieldPaddings,
        description = {
            errorText?.let {
                ErrorText(it)
            } ?: FieldDescription(field.dxtConfig)
        },
    ) {
        // onInput keeps edits local, while onChange commits them; asValueArgument turns blank or
        // whitespace-only text into null.
        Input(
            value = tfv,
            onInput = {
                tfv = it
            },
            onChange = {
                tfv = it
                field.valueState.value = asValueArgument(it.text)
            },
            label = field.dxtConfig.title,
            isError = errorText != null,
        )
    }
}

@Composable
fun NumberUserConfigField(
    field: FieldDescriptor,
) {
    var tfv by remember {
        mutableStateOf(
            TextFieldValue(
                asString(field.valueState.value) ?: ""
            )
        )
    }

    val errorText by field.errorState.collectAsState()

    Field(
        paddings = TemplateFieldPaddings,
        description = {
            errorText?.let {
                ErrorText(it)
            } ?: FieldDescription(field.dxtConfig)
        },
    ) {
        // Only digits and '-' survive, anywhere in the text, so "12a" becomes "12" but "-1-2" is
        // kept; range checks are left to errorState.
        Input(
            value = tfv,
            onInput = {
                tfv = TextFieldValue(it.text.filter { ch ->
                    ch.isDigit() || ch == '-'
                }, it.selection)
            },
            onChange = {
                tfv = it
                field.valueState.value = asValueArgument(it.text)
            },
            label = field.dxtConfig.title,
            isError = errorText != null,
        )
    }
}

@Composable
fun BooleanUserConfigField(
    field: FieldDescriptor,
) {
    // The value is read straight from the flow with no local copy, so outside changes to
    // valueState show immediately; this field shows no error text.
    val value by field.valueState.collectAsState()
    Field(
        paddings = TemplateFieldPaddings,
        description = {
            FieldDescription(field.dxtConfig)
        },
    ) {
        // The flag is stored as the string "true" or "false", which asBoolean reads back.
        Checkbox(
            label = field.dxtConfig.title,
            checked = asBoolean(value),
            onCheckedChange = { field.valueState.value = UserMcpConfigArgument.ValueArgument(it.toString()) }
        )
    }
}

@Composable
fun FileUserConfigField(
    field: FieldDescriptor,
) {
    val value = field.valueState.collectAsState().value
    val errorText = field.errorState.collectAsState().value

    // Every change is written straight to valueState, and the lambda returns the text unchanged so
    // the input shows exactly what was typed.
    PathInput(
        path = asString(value) ?: "",
        onValueChange = {
            field.valueState.value = asValueArgument(it)
            it
        },
        paddings = TemplateFieldPaddings,
        label = field.dxtConfig.title,
        description = field.dxtConfig.description,
        errorText = errorText,
        filePickerLabel = null,
        trailingAction = {
            when (field.trailingAction) {
                is TrailingAction.Delete -> RemoveFieldAction { field.trailingAction.invoke() }
                is TrailingAction.Add -> AddFieldAction { field.trailingAction.invoke() }
                else -> {}
            }
        },
    )
}

@Composable
fun PathInputWithProjectPathOption(field: FieldDescriptor) {
    val i18n = localI18n.current
    val argument by field.valueState.collectAsState()
    val errorText by field.errorState.collectAsState()
    // The flag is true only while the stored argument is a ProjectPathArgument, and it tracks
    // argument as that changes.
    val useProjectPath = remember {
        derivedStateOf { argument is UserMcpConfigArgument.ProjectPathArgument }
    }

    // Keyed on argument, so the text is rebuilt whenever valueState changes. While a
    // ProjectPathArgument is stored, asString yields null and the box is empty.
    val inputPath = remember(argument) { mutableStateOf(asString(argument) ?: "") }

    Column(modifier = Modifier.padding(TemplateFieldPaddings)) {
        // Checking the box stores ProjectPathArgument(""). Unchecking it stores the current path
        // text, or null if that text is blank.
        Checkbox(
            label = i18n.tr("Use project directory"),
            checked = useProjectPath.value,
            onCheckedChange = { updateValue(field, inputPath, it) },
        )
        PathInput(
            path = inputPath.value,
            onValueChange = {
                inputPath.value = it
                if (!useProjectPath.value) {
                    updateValue(field, inputPath, false)
                }
                it
            },
            filePickerLabel = i18n.tr("Select\u2026"),
            enabled = !useProjectPath.value,
            label = field.dxtConfig.title,
            description = field.dxtConfig.description,
            errorText = errorText,
            inputModifier = Modifier.sizeIn(
                maxWidth = 400.dp
            ),
            paddings = PaddingValues(
                top = defaultFieldPaddings.calculateTopPadding(),
                bottom = defaultFieldPaddings.calculateBottomPadding()
            ),
            trailingAction = {
                when (field.trailingAction) {
                    is TrailingAction.Delete -> RemoveFieldAction { field.trailingAction.invoke() }
                    is TrailingAction.Add -> AddFieldAction { field.trailingAction.invoke() }
                    else -> {}
                }
            },
        )
    }
}

@Composable
fun AddFieldAction(action: () -> Unit) {
    IconButton(
        icon = GenericImageKeys.add,
        onClick = action,
    )
}

@Composable
fun RemoveFieldAction(action: () -> Unit) {
    IconButton(
        icon = GenericImageKeys.delete,
        onClick = action,
    )
}

@Composable
fun StateValueInput(
    placeholder: String,
    state: MutableStateFlow<String?>,
    modifier: Modifier = Modifier,
) {
    // Seeded once from the flow, with null shown as empty text. Each edit is pushed at once, and
    // blank text is pushed as null.
    var tfv by remember { mutableStateOf(TextFieldValue(state.value ?: "")) }
    Input(
        value = tfv,
        modifier = modifier,
        onValueChange = { v ->
            tfv = v
            state.value = v.text.takeIf { it.isNotBlank() }
        },
        placeholder = placeholder,
    )
}

@Composable
private fun ErrorText(error: String) {
    Text(
        text = error,
        color = CrystalPalette.Statuses.redText.current
    )
}

@Composable
private fun FieldDescription(parameter: DxtUserConfigParameter) {
    val i18n = localI18n.current
    val description = parameter.description
    val hint = fieldHint(parameter, i18n)
    // With description "Token" and hint "Required, Min 1" this gives "Token. Required, Min 1".
    // With only one of the two present, no ". " separator is added.
    val descriptionText = buildString {
        if (description != null) {
            append(description)
            if (hint != null) {
                append(". ")
            }
        }
        if (hint != null) {
            append(hint)
        }
    }
    // Nothing is rendered when there is neither a description nor a hint.
    if (descriptionText.isNotEmpty()) {
        Text(descriptionText)
    }
}

private fun asString(arg: UserMcpConfigArgument?): String? =
    (arg as? UserMcpConfigArgument.ValueArgument)?.value

/**
 * Kotlin's String?.toBoolean() is true only for "true" in any letter case, so null, other argument
 * types and other text all give false.
 */
private fun asBoolean(arg: UserMcpConfigArgument?): Boolean =
    (arg as? UserMcpConfigArgument.ValueArgument)?.value.toBoolean()

/**
 * Whitespace-only text becomes null, and non-blank text is stored untrimmed.
 */
private fun asValueArgument(s: String): UserMcpConfigArgument.ValueArgument? =
    s.takeIf { it.isNotBlank() }?.let {
        UserMcpConfigArgument.ValueArgument(it)
    }

private fun fieldHint(
    parameter: DxtUserConfigParameter,
    i18n: I18n,
): String? {
    // Hints appear in a fixed order: Required, then Min, then Max.
    val hints = buildList {
        if (parameter.required) {
            add(i18n.tr("Required"))
        }
        parameter.min?.let {
            add(i18n.tr("Min {{min}}", "min" to "$it"))
        }
        parameter.max?.let {
            add(i18n.tr("Max {{max}}", "max" to "$it"))
        }
    }
    // Joined with ", ". An empty list yields null, so FieldDescription shows only the description.
    return hints.takeIf { it.isNotEmpty() }?.joinToString()
}

private fun updateValue(
    field: FieldDescriptor,
    inputPath: MutableState<String>,
    useProjectPath: Boolean,
) {
    // update swaps the stored argument in one step, and that change re-keys inputPath in
    // PathInputWithProjectPathOption.
    field.valueState.update {
        if (useProjectPath) {
            UserMcpConfigArgument.ProjectPathArgument("")
        } else {
            inputPath.value.takeIf(String::isNotBlank)?.let { UserMcpConfigArgument.ValueArgument(it) }
        }
    }
}
