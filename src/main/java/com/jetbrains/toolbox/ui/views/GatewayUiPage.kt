/*
 * Renders a form page from a GatewayUiPageViewModel by collecting the page wrapper's title,
 * description, fields and actions as Compose state and turning them into widgets. GatewayUiForm
 * builds a GatewayUiFormScope with five slots: icon, heading, description, fields and actions. A
 * caller such as GatewayUiPage lays those slots out however it likes. Each UiField is dispatched
 * by its runtime type to a composable that reads the field's state flows and writes user edits
 * back into them. The page's default action travels down through LocalSubmitFunction, so text
 * inputs and the Enter key can submit the form, while by default showForm and closeForm bracket
 * the form's time in composition.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.UiField
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.SpacedColumn
import androidx.compose.material.Text
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponent
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.tinylog.kotlin.Logger
import androidx.compose.foundation.layout.padding
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.onKeyEvent
import com.jetbrains.toolbox.platform.compatibility.toImageDataResource
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.flow.combine
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Button
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.views.ViewOld
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import androidx.compose.foundation.layout.RowScope
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Label
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.material.LocalContentColor
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.crystal.layout.CollapsibleColumn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import kotlin.math.ceil
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.DropdownMenu
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Box
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import com.jetbrains.toolbox.i18n.gettext.I18n
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.ui.components.PasswordInput
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Checkbox

/**
 * Holds the submit action for the inputs inside the form's fields slot. It defaults to null, so
 * inputs composed outside that slot, or on a page with no actions, see no submit function and keep
 * the default keyboard options.
 */
private val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

/** Occasionally you need to describe the fields before submitting the form, in which case use this composable.
 * @param text The text to show.
 */
@Composable
private fun GatewayUiFormDescription(text: String, modifier: Modifier = Modifier) {
  // The row takes 80% of the available width, so a long description wraps before it reaches the
  // right edge.
  Row(
    modifier.fillMaxWidth(0.8f),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    SecondaryText(text)
  }
}

/** Usually you need to show a number of fields to fill in the required data.
 * Use this composable to show the fields.
 * @param fields List of [UiField]s for collecting the necessary data.
 */
@Composable
private fun GatewayUiFormFields(fields: List<UiField>, modifier: Modifier = Modifier) {
  // Fields are stacked in list order, 1.5 units apart. Each one goes through GatewayUiFormField,
  // so its own visibility flow animates it in and out.
  SpacedColumn(spacing = 1.5.unit, modifier = modifier) {
    for (field in fields) GatewayUiFormField(field)
  }
}

/** A field to fill in. */
@Composable
fun GatewayUiFormField(field: UiField) {
  // Reading visibility as state makes the field expand in or shrink out each time its flow emits a
  // new value.
  val visible by field.visibility.collectAsState()
  FadeInOut(
    visible,
    enter = fastVerticalExpandTransition,
    exit = fastVerticalShrinkTransition) {
    GatewayUiFormFieldBody(field)
  }
}

/**
 * Picks the composable for a field by its runtime type. The first matching branch wins, and
 * ComposableUiComponent is checked first, so a field that renders itself is never passed to the
 * built-in widgets. A type with no branch is logged as an error and draws nothing. Sections call
 * this function directly for their children, which skips the visibility animation.
 */
@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    val i18n = localI18n.current
    when (field) {
        is ComposableUiComponent -> field.render(Modifier)
        is TextField -> VerifiedTextField(field)
        is AutocompleteTextField -> AutocompleteInputField(field)
        is CheckboxField -> CheckboxField(field)
        is ComboBoxField<*> -> DropdownField(field)
        is LabelField -> GwLabel(field) {}
        is LinkField -> GwLink(field) {}
        is ActionLinkField -> {
            // The action is collected as state, so a replaced action changes both the link's label
            // and what a click runs.
            val action by field.actionState.collectAsState()
            val label = action.label.localize(i18n)
            Link(label, onClick = { action.run() })
        }
        is RadioButtonGroupField -> {
            val labels by field.labelsState.collectAsState()
            val selectedIndex by field.selectedIndexState.collectAsState()

            // Each radio item's value is its index in labels, so the selection is stored as an
            // index. For example, labels [A, B, C] with selectedIndex 1 shows B checked, and
            // clicking C writes 2 into selectedIndexState. Each label is capped at two lines with
            // an ellipsis.
            val items = labels.mapIndexed { index, string ->
                RadioItem(
                    value = index,
                    content = {
                        Text(
                            string.localize(i18n),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                )
            }

            RadioButtonGroup(items, selectedIndex, onCheckedChange = { field.selectedIndexState.value = it })
        }
        is CallToActionField -> CallToAction(field)
        is RowGroup -> RowGroup(field)
        is AccountDropdownField -> {
            val label by field.labelState.collectAsState()
            val logOut by field.onLogOutRequestState.collectAsState()
            // The log-out callback is itself a state flow, and the click lambda reads it when
            // invoked, so the latest callback from the field is the one that runs.
            AccountDropdown(label.localize(i18n), { logOut.invoke() })
        }
        is ValidationErrorField -> ValidationError(field)
        is RichComboBoxField<*> -> RichDropdownField(field)
        is RichComboBoxFieldV2<*> -> RichDropdownFieldV2(field)
        is SectionField -> Section(field)
        else -> Logger.error("Unknown form field: $field")
    }
}

// Lays out the form action row: non-delimiter actions in a spaced row,
// followed by an optional cancel link.
@Composable
private fun GatewayUiFormActions(
  actions: List<ActionModel>,
  enabled: Boolean,
  modifier: Modifier = Modifier,
  onActionClick: (ActionModel) -> Unit,
  showInactiveCancel: Boolean = false,
  onCancel: (() -> Unit)? = null,
) {
  // Delimiter entries are dropped before rendering. If none remain, the whole row is skipped,
  // including the cancel link. For example, actions [Save, delimiter] render only Save.
  val normalizedActionModels = actions.filterNot { it.delimiter }
  if (normalizedActionModels.isEmpty()) return

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(bottom = 1.unit),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A button is enabled only when both the form-level flag and the action's own flag are true. A
    // busy form therefore disables every button, whatever each action says.
    SpacedRow(spacing = 1.unit, modifier = modifier) {
      normalizedActionModels.forEach { action ->
        GatewayUiFormActionButton(
          action = action,
          enabled = enabled && action.enabled,
          onClick = { onActionClick(action) },
        )
      }
    }
    // The link is live when onCancel is given. When only showInactiveCancel is set, it is drawn
    // disabled, because enabled follows whether onCancel is non-null.
    if (onCancel != null || showInactiveCancel) {
      HSpacer(1.unit)
      Link(
        text = localI18n.current.tr("Cancel"),
        enabled = onCancel != null,
        onClick = onCancel,
      )
    }
  }
}



// One button of the form's action row; a dangerous action is drawn as such.
@Composable
private fun GatewayUiFormActionButton(action: ActionModel, enabled: Boolean, onClick: () -> Unit) {
    Button(action.text, enabled = enabled, danger = action.dangerous, onClick = onClick)
}

/** The parts of a form page that a page lays out: its icon, heading, description, fields and action buttons. */
interface GatewayUiFormScope {
    /**
     * Every slot takes the caller's modifier, so the page decides placement and padding while the
     * scope supplies the content.
     */
    @Composable
    fun icon(modifier: Modifier)

    @Composable
    fun heading(modifier: Modifier)

    @Composable
    fun description(modifier: Modifier)

    @Composable
    fun fields(modifier: Modifier)

    @Composable
    fun actions(modifier: Modifier)
}

// Calls back each time a field of the form gets an error.
private suspend fun gatewayUiFormEffect(fields: List<UiField>, onErrorModifierAdded: () -> Unit) {
    // combine emits whenever any field's modifier list changes, and the result is true when any
    // field carries an error modifier. The callback fires on every true emission, not only on the
    // change from false to true, so it can run again while errors remain. Collection lasts as long
    // as the enclosing LaunchedEffect.
    combine(fields.map { it.modifiers }) { modifiers -> modifiers.any { list -> list.any { it.isError() } } }
        .collect { hasError -> if (hasError) onErrorModifierAdded() }
}

// A page without an icon shows none.
private fun gatewayUiFormIcon(uiPageWrapper: GatewayUiPageViewModel.UiPageWrapper) {
    // This only writes a debug log. The icon slot calls it when the form has neither an image
    // resource nor an SVG icon.
    Logger.debug { "The form page ${uiPageWrapper.title.value} has no icon" }
}

/**
 * Wraps the icon's SVG bytes as an image resource. Masked icons get withMask set, so the image is
 * drawn with a mask.
 */
private fun SvgIcon.toImageDataResource() = ImageDataResource(ImageData(data, ImageType.SVG, withMask = type == SvgIcon.IconType.Masked))

// Runs the action; one that ran and closes its page closes it.
private fun runAction(onClosePageRequest: (() -> Unit)?, action: ActionModel) {
    // run() is called first, and its result decides what follows. The page closes only when run
    // returns true and the action has shouldClosePage set. With a null close callback, nothing
    // happens after the action runs.
    if (action.run() && action.shouldClosePage) onClosePageRequest?.invoke()
}

// Enter submits the form, when it can be submitted.
private fun submitKeyHandler(submitForm: (() -> Unit)?): (KeyEvent) -> Boolean = { event ->
    if (submitForm != null && event.type == KeyEventType.KeyDown && (event.key == Key.Enter || event.key == Key.NumPadEnter)) {
        submitForm()
        true
    } else false
}

/**
 * Binds a page view model to a form scope and hands that scope to content as the receiver. It sets
 * the form's error notifier, optionally watches the fields for errors, and builds the slot object
 * whose members read the page wrapper's flows. onInit and onDispose, which default to showForm and
 * closeForm, run once on entering and once on leaving composition. fakeBusyExtension disables the
 * action buttons and can show an inactive cancel link.
 */
@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: ((Throwable) -> Unit)?,
    onClosePageRequest: (() -> Unit)? = null,
    additionalCancelAction: (() -> Unit)? = null,
    fakeBusyExtension: Boolean = false,
    onErrorModifierAdded: (() -> Unit)? = null,
    onInit: () -> Unit = { model.showForm() },
    onDispose: () -> Unit = { model.closeForm() },
    content: @Composable GatewayUiFormScope.() -> Unit,
) {
    val uiPageWrapper = model.pageWrapper
    // This runs on every composition, so the form always holds the notifyError passed most
    // recently.
    uiPageWrapper.form.setActionErrorNotifier(notifyError)
    // The error watcher is only added when a callback is given. Whether the callback is null is
    // decided at each composition.
    if (onErrorModifierAdded != null) {
        val fields by uiPageWrapper.form.fields.collectAsState()
        // The effect is keyed on the field list. A new list cancels the running collection and
        // starts a new one over the new fields' modifier flows.
        LaunchedEffect(fields) {
            gatewayUiFormEffect(fields, onErrorModifierAdded)
        }
    }

    // recreated only when fakeBusyExtension changes
    val scope = remember(fakeBusyExtension) {

        // The slots read flows when they compose, so their content stays current even though only
        // fakeBusyExtension recreates this object. Plain arguments, such as onClosePageRequest and
        // additionalCancelAction, are captured from the composition that created the object.
        object : GatewayUiFormScope {

            @Composable
            override fun icon(modifier: Modifier) {
                (uiPageWrapper.form.iconResource ?: uiPageWrapper.form.svgIcon?.toImageDataResource())?.let {
                    // iconResource takes precedence over svgIcon, and the image is drawn 8 units
                    // square.
                    Image(
                        it.uiImage,
                        modifier = modifier.size(8.unit),
                    )
                } ?: LaunchedEffect(Unit) {
                    // With no icon, this runs once each time the slot enters composition.
                    gatewayUiFormIcon(uiPageWrapper)
                }
            }

            @Composable
            override fun heading(modifier: Modifier) {
                val title by uiPageWrapper.title.collectAsState()
                // Providing h2 through LocalTextStyle gives the heading Text that style without
                // passing it explicitly.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.h2,
                ) {
                    Text(
                        title.localize(localI18n.current),
                        modifier
                    )
                }
            }

            @Composable
            override fun description(modifier: Modifier) {
                // Nothing is drawn when the form has no description.
                uiPageWrapper.form.description?.let {
                    GatewayUiFormDescription(it.localize(localI18n.current), modifier)
                }
            }

            @Composable
            override fun fields(modifier: Modifier) {
                val fields by uiPageWrapper.fields.collectAsState()
                val actions by uiPageWrapper.actions.collectAsState()
                val defaultAction by uiPageWrapper.defaultAction.collectAsState()
                // An explicit default action wins. Otherwise the first listed action is used, and
                // with no actions submitForm is null. For example, actions [Create, Cancel] with
                // no default make Enter run Create.
                val actualDefaultAction = defaultAction ?: actions.firstOrNull()
                val submitForm: (() -> Unit)? = actualDefaultAction?.let { {
                    runAction(onClosePageRequest, actualDefaultAction)
                } }
                // Inputs inside this provider read submitForm to offer the Go keyboard action.
                // Inputs outside it read null.
                CompositionLocalProvider(
                    LocalSubmitFunction provides submitForm,
                ) {
                    // With an empty field list, nothing is drawn, not even an empty column.
                    if (fields.isNotEmpty()) {
                        // The key handler sits on the column around all the fields, so Enter or
                        // NumPadEnter pressed in a field that does not consume the key submits the
                        // form.
                        GatewayUiFormFields(fields, modifier = modifier.onKeyEvent(submitKeyHandler(submitForm)))
                    }
                }
            }

            @Composable
            override fun actions(modifier: Modifier) {
                val isBusy by uiPageWrapper.form.isBusy.collectAsState()
                val isBusyCreatingNewEnvironment by uiPageWrapper.form.isBusyCreatingNewEnvironment.collectAsState()
                val isCancellable by uiPageWrapper.form.isCancellable.collectAsState()
                // The form counts as busy while it is busy itself or while it is creating a new
                // environment.
                val isBusyOrHasBusyDescendant = isBusy || isBusyCreatingNewEnvironment
                val actions by uiPageWrapper.actions.collectAsState()
                if (actions.isNotEmpty()) {
                    // Buttons are enabled only when the form is idle and fakeBusyExtension is off.
                    // The cancel link is live only while the form is cancellable and busy. It is
                    // shown inactive only when the form is cancellable, idle and fakeBusyExtension
                    // is set. For example, a cancellable busy form shows disabled buttons and a
                    // Cancel link that runs the cancel lambda.
                    GatewayUiFormActions(
                        actions,
                        !isBusyOrHasBusyDescendant && !fakeBusyExtension,
                        modifier,
                        { action -> runAction(onClosePageRequest, action) },
                        isCancellable && !isBusyOrHasBusyDescendant && fakeBusyExtension,
                        if (isCancellable && isBusyOrHasBusyDescendant) {
                            {
                                // additionalCancelAction runs before the form itself is cancelled.
                                additionalCancelAction?.invoke()
                                uiPageWrapper.form.cancel()
                            }
                        } else null,
                    )
                }
            }
        }
    }

    // content decides which slots appear and where. A slot it never calls is never drawn.
    content(scope)

    // The effect is keyed on Unit, so onInit runs once when the form enters composition and
    // onDispose once when it leaves. It does not run again on recomposition or when the model
    // argument changes.
    DisposableEffect(Unit) {
        onInit()
        onDispose {
            onDispose()
        }
    }
}

/**
 * Closing a page means navigating back.
 */
private fun closePage(navigator: Navigator) = navigator.back()

// Failures of the page's actions are shown as the provider's errors.
private fun commonErrorNotifierForProvider(
    scope: CoroutineScope,
    providerViewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
): (Throwable) -> Unit = { error -> scope.launch { providerViewModel.showGenericError(error) } }

/**
 * Shows a form page inside a titled view. Without a provider view model, it navigates back and
 * draws nothing. Otherwise, action failures are shown as the provider's generic errors, and
 * actions that close the page navigate back.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GatewayUiPage(
    viewModel: GatewayUiPageViewModel,
    devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel?,
    contentModifier:Modifier = Modifier
) {
    val navigator = LocalNavigator.current
    if (devEnvironmentProviderViewModel == null) {
        closePage(navigator)
        return
    }
    val state = viewModel.pageWrapper
    val scope = rememberCoroutineScope()
    // The notifier is rebuilt on every composition. Each error launches a coroutine in the
    // remembered scope, which is cancelled when the page leaves composition.
    val error = commonErrorNotifierForProvider(scope, devEnvironmentProviderViewModel, navigator)
    // Remembered per navigator, so the same close lambda is kept across recompositions.
    val onClose = remember(navigator) { { closePage(navigator) } }

    // The form's parts on an island, under the page's title and a link back: the description, the fields in a scroll
    // area, then the buttons.
    val title by state.title.collectAsState()
    @Suppress("DEPRECATION")
    ViewOld(ViewTitle(title), contentModifier = contentModifier) {
        // The fields are read here only to decide whether to draw the scroll area. The fields slot
        // collects them again for itself.
        val fields by state.fields.collectAsState()
        GatewayUiForm(viewModel, error, onClose) {
            Island {
                Column {
                    description(Modifier.padding(top = 2.unit, end = 2.5.unit, bottom = 2.unit))
                    if (fields.isNotEmpty()) {
                        // weight(1f, false) lets the scroll area shrink to fit between the
                        // description and the buttons without forcing it to fill the island.
                        ScrollableColumn(
                            Modifier.weight(1f, false).padding(top = 2.unit, bottom = 4.5.unit),
                            PaddingValues(end = 2.5.unit),
                        ) {
                            // The explicit receiver selects the form scope's fields slot over any
                            // member of the same name in the nearer scrolling scope.
                            this@GatewayUiForm.fields(Modifier)
                        }
                    }
                    actions(Modifier.padding(end = 2.5.unit))
                }
            }
        }
    }
}

/**
 * Draws the field's text in the secondary colour with its action as a link beside it, 0.75 units
 * apart. Both come from flows, so either can change while the field is shown.
 */
@Composable
private fun CallToAction(
    field: CallToActionField
) {
    val text by field.textState.collectAsState()
    val action by field.actionState.collectAsState()
    SpacedRow(
        0.75.unit,
        Modifier
            .fillMaxWidth()
            .padding(bottom = 1.unit)
    ) {
        Text(
            text = text.localize(LocalI18n.current),
            color = CrystalPalette.General.secondaryText.current
        )

        Link(
            text = action.label.localize(LocalI18n.current),
            onClick = { action.run() }
        )
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun RowGroup(
    field: RowGroup
) {
    val rowFields = field.rowFields
    // FlowRow moves children onto a new line when they do not fit in the current one.
    FlowRow {
        rowFields.forEach { rowField ->
            // Only fields with a positive weight share the row's free space
            Box(
                modifier = Modifier.let {
                    // Positive weights split the free space in proportion: weights 1 and 2 get one
                    // third and two thirds. A weight of 0 or less keeps the field at its natural
                    // width.
                    if (rowField.settings.weight <= 0.0f) it else it.weight(rowField.settings.weight)
                }
            ) {
                // Each child goes through GatewayUiFormField, so its visibility is animated the
                // same way as a top-level field.
                GatewayUiFormField(field = rowField.field)
            }
        }
    }
}

@Composable
fun AccountDropdown(name: String, logout: () -> Unit, modifier: Modifier = Modifier) {
    // The wrapper lambda is remembered per logout instance, so a stable logout keeps the same
    // callback across recompositions.
    AccountDropdown(name, modifier, onLogOutRequest = remember(logout) { { logout() } })
}

// Lays out the field's text, in the style the field asks for, beside the field's content in a row.
@Composable
private fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
    val label by field.textState.collectAsState()
    val style by field.labelStyleState.collectAsState()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every style aligns on the text baseline. Normal and Secondary use the design system's
        // label components, while Bold and Italic use plain Text with a font weight or style.
        when (style) {
            LabelStyleType.Normal -> Label(label.localize(LocalI18n.current), Modifier.alignByBaseline())
            LabelStyleType.Secondary -> SecondaryText(label.localize(LocalI18n.current), Modifier.alignByBaseline())
            LabelStyleType.Bold -> Text(label.localize(LocalI18n.current), Modifier.alignByBaseline(), fontWeight = FontWeight.Bold)
            LabelStyleType.Italic -> Text(label.localize(LocalI18n.current), Modifier.alignByBaseline(), fontStyle = FontStyle.Italic)
        }
        HSpacer(0.5.unit)
        // Both uses in GatewayUiFormFieldBody pass empty content, so there the row holds only the
        // label and the spacer.
        content()
    }
}

// Lays out the field's link beside the field's content in a full-width row.
@Composable
private fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
    val label by field.textState.collectAsState()
    val url by field.urlState.collectAsState()
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The link points at the field's current url and is marked external.
        Link(label.localize(LocalI18n.current), url = url, external = true)
        HSpacer(0.5.unit)
        content()
    }
}

@Composable
private fun Section(
    field: SectionField,
) {
    // Content is kept as a State and passed into sectionContent, so the expanded body reads the
    // latest child list each time it composes.
    val expandedValueState = field.expandedState.collectAsState()
    val contentState = field.contentState.collectAsState()
    val titleState = field.titleState.collectAsState()

    val expanded by expandedValueState
    val title by titleState
    // The header click writes the negation of expanded, which is read through its state at click
    // time, into the field's flow. The title is used both as visible header content and as
    // accessible text. The negative x offset shifts the section one unit left.
    CollapsibleColumn(
        titleContent = sectionTitle(rememberUpdatedState(title.localize(LocalI18n.current))),
        accessibleContent = title.localize(LocalI18n.current),
        modifier = Modifier.offset(x = (-1).unit),
        expanded = expanded,
        onHeaderClick = remember(field, expandedValueState) { { field.expandedState.value = !expanded } },
        expandedContent = sectionContent(contentState),
    )
}

/**
 * The title State is read inside the slot, so a new title recomposes the header without building a
 * new slot lambda.
 */
private fun sectionTitle(title: State<String>): @Composable RowScope.() -> Unit = {
    Text(title.value)
}

private fun sectionContent(content: State<List<UiField>>): @Composable CollapsibleColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(vertical = 0.5.unit),
        verticalArrangement = Arrangement.spacedBy(1.unit),
    ) {
        // Children go straight to GatewayUiFormFieldBody, so their visibility flows are not
        // applied here. A nested SectionField renders because Section is one of the dispatched
        // types.
        content.value.forEach { GatewayUiFormFieldBody(it) }
    }
}

@Deprecated(
    message = "Use RichDropdownFieldV2",
    level = DeprecationLevel.WARNING,
)
@ApiStatus.ScheduledForRemoval(inVersion = "2.7")
@Composable
private fun <T> RichDropdownField(field: RichComboBoxField<T>) {
    // Kept for the older field type. It reports a choice through onNewValue instead of writing
    // selectedValueState directly.
    val i18n = localI18n.current
    val labelState = field.labelState.collectAsState()
    val selectedValueState = field.selectedValueState.collectAsState()
    val valuesState = field.valuesState.collectAsState()
    val searchLabelState = field.searchLabelState.collectAsState()

    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            val label by labelState
            val selectedValue by selectedValueState
            val values by valuesState
            val searchLabel by searchLabelState
            // Items are matched by the string form of their value. Choosing key "2" from values
            // [1, 2] calls onNewValue(2). When several values share a string form, the first one
            // wins. Values that are null never match, because their key is null.
            SearchCombobox(
                label = label.localize(i18n),
                value = selectedValue?.toString() ?: "",
                items = values.map {
                    SearchComboboxItem(
                        it.label.localize(i18n),
                        it.value?.toString(),
                        emptyList(),
                    )
                },
                searchLabel = searchLabel?.localize(i18n),
                onChange = remember(field, valuesState) {
                    { key: String ->
                        val value = valuesState.value.firstOrNull { value -> value.value?.toString() == key }
                        if (value != null) {
                            field.onNewValue(value.value)
                        }
                    }
                },
            )
        }
    }
}

// Draws a rich combobox field as a full-width search combobox.
    @Composable
    private fun <T> RichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
        val i18n = LocalI18n.current
        val label by field.labelState.collectAsState()
        val selectedValue by field.selectedValueState.collectAsState()
        val values by field.valuesState.collectAsState()
        val searchLabel by field.searchLabelState.collectAsState()

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row (
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                            ) {
                // The shown value is the selected value's string form, not its label, and is empty
                // when nothing is selected. The change lambda captures the values list from this
                // composition and writes the chosen value straight into selectedValueState.
                SearchCombobox(
                    label = label.localize(i18n),
                    value = (selectedValue?.toString() ?: ""), // fixme do we need selected value label here?
                    items = values.map {
                        // Each item also carries its value's extra content for the combobox to
                        // show.
                        SearchComboboxItem(it.label.localize(i18n), it.value?.toString(), it.content)
                    },
                    searchLabel = searchLabel?.localize(i18n)
                ) {
                    // Picks the value whose string form matches the chosen item
                    values.firstOrNull { value -> value.value?.toString() == it }?.let { chosen ->
                        field.selectedValueState.value = chosen.value
                    }
                }
            }
        }
    }

// Supplies the action run when the user submits the form from the keyboard; null when there is none.

@Suppress("detekt:LongMethod")
@Composable
private fun AutocompleteInputField(field: AutocompleteTextField) {
    // Keeps a local copy of the text plus the cursor and composition ranges, because contentState
    // holds only a string. The two effects below keep the copy and the flow in step in both
    // directions.
    val label by field.labelState.collectAsState()
    // remember cursor location
    var textSelection by remember { mutableStateOf(TextRange.Zero) }
    // Null means no input-method composition is in progress.
    var textComposition by remember { mutableStateOf<TextRange?>(null) }

    // The typed text starts from the flow's current value and is saveable, so it can be restored
    // with saved state.
    var textFieldValue: String by rememberSaveable {
        mutableStateOf(field.contentState.value)
    }
    // when typing (changing the textFieldValue, update the contentState)
    LaunchedEffect(textFieldValue) {
        // Writes only when the two differ, so text that came from the flow is not written back to
        // it.
        if (textFieldValue != field.contentState.value) {
            field.contentState.value = textFieldValue
        }
    }

    val fieldContent by field.contentState.collectAsState()
    // Outside changes to the content override the local text. A collected value that the flow has
    // already moved past is an echo of the user's own typing and must not reset it.
    LaunchedEffect(fieldContent) {
        // Example: the user types "ab" quickly, and a stale "a" is then collected while the flow
        // already holds "ab". Because "a" differs from the flow's current value, the local "ab" is
        // kept. An outside write of "x" equals the flow's value, so it replaces the text.
        if (textFieldValue != fieldContent && fieldContent == field.contentState.value) {
            textFieldValue = fieldContent
        }
    }

    val weight by field.weightState.collectAsState()
    val values by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    // Any error modifier turns the combobox red. Unlike the plain text field, no message is shown
    // under it.
    val isError = modifiers.any { it.isError() }

    val submitForm = LocalSubmitFunction.current
    // With a submit function, the keyboard's action key becomes Go and pressing it submits the
    // form. Otherwise, default options and actions apply.
    val keyboardOptions = when {
        submitForm != null -> KeyboardOptions(imeAction = ImeAction.Go)
        else -> KeyboardOptions.Default
    }

    val keyboardActions = when {
        submitForm != null -> KeyboardActions(onGo = { submitForm.invoke() })
        else -> KeyboardActions.Default
    }

    val i18n = LocalI18n.current
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            val value = TextFieldValue(textFieldValue, textSelection, textComposition)
            // Only ValueItem entries become combobox items, and every other kind is dropped. Each
            // item's group name is localized.
            val items = values.mapNotNull {
                when (it) {
                    is AutocompleteTextField.ValueItem -> ComboboxItem.Value(
                        value = it.value,
                        group = it.itemGroup?.let { group -> ComboboxItem.Group(name = group.name.localize(i18n)) },
                        onDelete = it.onDelete
                    )

                    else -> null
                }
            }
            // A null weight leaves the combobox at its natural width.
            val fieldWeight = if (weight == null) Modifier else Modifier.weight(weight!!)
            // onInput updates the selection, composition, local text and flow together, so the two
            // effects above see matching values and leave the text alone.
            Combobox(
                value = value,
                items = items,
                modifier = fieldWeight,
                label = label.localize(i18n),
                isError = isError,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                onInput = {
                    textSelection = it.selection
                    textComposition = it.composition
                    textFieldValue = it.text
                    field.contentState.value = it.text
                },
            )
            // pad the row up to the next whole weight
            weight?.let { w ->
                val value = ceil(w)
                // Example: weight 0.6 rounds up to 1.0, so a spacer of weight 0.4 follows and the
                // field takes 60% of the row. A whole weight such as 2.0 adds no spacer.
                if (value > w) {
                    Spacer(Modifier.weight(value - w))
                }
            }
        }
    }
}

/**
 * Shows a label, an optional icon and a select menu over labelled values. The menu lists options
 * whose localized label contains the filter text, and the filter input appears only when
 * filterOptions is given. Any Disabled modifier disables the select. The first error modifier's
 * message appears below the select, and a warning is logged when value is not among the options.
 */
@Composable
fun <T> DropdownField(
  labelText: LocalizableString,
  selectedItemIcon: (@Composable (Modifier) -> Unit)?,
  options: List<ComboBoxField.LabelledValue<out T>>,
  filterOptions: ComboBoxField.FilterOptions? = null,
  fieldModifiers: List<FieldModifier>,
  value: T,
  setValue: (T) -> Unit,
) {
  val i18n = localI18n.current

  // Compares with equals. For example, value "b" with options "a" and "c" gives false, which
  // triggers the warning below.
  val allowRenderSelect = options.any { it.value == value }

  // The filter lives only in this composition, starts empty and is lost when the field leaves
  // composition.
  var filter by remember { mutableStateOf(TextFieldValue("")) }
  // Case-insensitive substring match on the localized label. An empty filter keeps every option.
  val filteredItems = options.filter {
    // Example: filter "pro" keeps "Production" and "Improve" but drops "Staging".
    localize(it.label, i18n).contains(filter.text, ignoreCase = true)
  }

  // When several error modifiers are present, only the first one's message is shown.
  val errorState = fieldModifiers.firstOrNull { it.isError() }
  val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()
  Column {
    Row(verticalAlignment = Alignment.CenterVertically) {
      selectedItemIcon?.invoke(Modifier)
      Label(localize(labelText, i18n))
      HSpacer(1.unit)
      Select(
        items = filteredItems.map { SelectItem(localize(it.label, i18n), it.value) },
        // The field shows the selected option even when the filter hides it from the menu.
        anchorItems = options.map { SelectItem(localize(it.label, i18n), it.value) },
        selected = value,
        enabled = enabled,
        filterInput = filterOptions?.let { options ->
          { Input(filter, onValueChange = { filter = it }, placeholder = options.placeholder?.let { localize(it, i18n) }) }
        },
        onChange = { setValue(it) },
      )
    }
    // The error line is always composed and animates with whether an error exists. With no error,
    // it holds an empty message.
    ValidationError(errorState != null, errorState?.let { localizedError(it, i18n) } ?: "")
  }
  // Keyed on allowRenderSelect, so the warning is logged when the flag turns false rather than on
  // every recomposition. The message shows the value at that moment.
  LaunchedEffect(allowRenderSelect) {
    if (allowRenderSelect.not()) {
      Logger.warn("DropdownField's options contain no element with value '$value'")
    }
  }
}

/**
 * Expands the message in when visible turns true and shrinks it out when visible turns false.
 */
@Composable
private fun ValidationError(visible: Boolean, errorMessage: String, modifier: Modifier = Modifier) {
  FadeInOut(visible, enter = fastVerticalExpandTransition, exit = fastVerticalShrinkTransition) {
    ValidationError(errorMessage, modifier)
  }
}

/**
 * A ValidationErrorField is always shown, and its text follows the field's flow.
 */
@Composable
private fun ValidationError(field: ValidationErrorField, modifier: Modifier = Modifier) {
  val errorMessage by field.textState.collectAsState()
  val i18n = localI18n.current
  ValidationError(localize(errorMessage, i18n), modifier)
}

@Composable
private fun ValidationError(errorMessage: String, modifier: Modifier = Modifier) {
  // Drawn as secondary text in the red status colour.
  SecondaryText(errorMessage, modifier, color = CrystalPalette.Statuses.redText.current)
}

/**
 * Both plain and localizable error modifiers count, and no other modifier kind does. Text fields,
 * comboboxes, dropdowns and the form's error watcher all rely on this test.
 */
internal fun FieldModifier.isError(): Boolean =
  this is FieldModifier.Error || this is FieldModifier.LocalizableError

// The message of an error modifier in the user's language; null for other modifiers.
private fun localizedError(modifier: FieldModifier, i18n: I18n): String? = when (modifier) {
  is FieldModifier.Error -> modifier.message
  is FieldModifier.LocalizableError -> localize(modifier.error, i18n)
  else -> null
}


/**
 * A text or password input bound to contentState, with an optional weight, placeholder, auto focus
 * and an error line below. A local TextFieldValue keeps the cursor position, while the flow holds
 * only the text.
 */
@Composable
private fun VerifiedTextField(field: TextField) {
    val focusRequester = remember { FocusRequester() }
    var validateOnEdit by remember { mutableStateOf(false) }
    val modifiers by field.modifiers.collectAsState()
    val label by field.labelState.collectAsState()
    // Starts from the flow's current text, with the cursor at the start.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
    val rawTextField by field.contentState.collectAsState()
    // Keep the local editor state in sync with external content changes
    if (textFieldValue.text != rawTextField) {
        // Replacing the value puts the cursor back at the start of the text. The user's own edits
        // also write the flow, so their text already matches and does not trigger this.
        textFieldValue = TextFieldValue(rawTextField)
    }
    val weightState by field.weightState.collectAsState()
    val weight = weightState
    val placeholder by field.placeholderState.collectAsState()
    val autoFocus by field.autoFocusState.collectAsState()
    val textType by field.textTypeState.collectAsState()
    val i18n = LocalI18n.current

    // Any Disabled modifier disables the input.
    val enabled = modifiers.all { it !is FieldModifier.Disabled }
    // Takes the localized message of the first error modifier. It is null when there is none.
    val error = modifiers.firstOrNull { it.isError() }?.let { localizedError(it, i18n) }
    if (error != null) {
        validateOnEdit = true
    }

    val submitForm = LocalSubmitFunction.current
    // With a submit function, the keyboard's action key becomes Go and pressing it submits the
    // form.
    val keyboardOptions = if (submitForm != null) KeyboardOptions(imeAction = ImeAction.Go) else KeyboardOptions.Default
    val keyboardActions = if (submitForm != null) {
        KeyboardActions(onGo = { submitForm() })
    } else {
        KeyboardActions.Default
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // The Password type uses PasswordInput, and every other type uses Input. Both get the
            // same modifier, callbacks, label, placeholder and error state.
            if (textType == TextType.Password) {
                PasswordInput(
                    textFieldValue,
                    Modifier.let { if (weight == null) it else it.weight(weight) }.focusRequester(focusRequester),
                    0L,
                    { newValue ->
                        textFieldValue = newValue
                        // Each edit updates the local value, keeping the cursor, and writes the
                        // text into the flow. The sync check above then finds the two equal.
                        field.contentState.value = newValue.text
                    },
                    enabled = enabled,
                    label = label.localize(i18n),
                    placeholder = placeholder?.localize(i18n),
                    isError = error != null,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                )
            } else {
                Input(
                    textFieldValue,
                    Modifier.let { if (weight == null) it else it.weight(weight) }.focusRequester(focusRequester),
                    { newValue ->
                        textFieldValue = newValue
                        field.contentState.value = newValue.text
                    },
                    enabled = enabled,
                    label = label.localize(i18n),
                    placeholder = placeholder?.localize(i18n),
                    isError = error != null,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                )
            }
            if (weight != null) {
                // Fill the rest of the row up to the next whole weight
                val totalWeight = ceil(weight)
                if (totalWeight > weight) {
                    Spacer(Modifier.weight(totalWeight - weight))
                }
            }
            // Keyed on autoFocus, so focus is requested each time the flag becomes true. The
            // effect runs after composition, when the requester is already attached to the input.
            LaunchedEffect(autoFocus) {
                if (autoFocus) {
                    focusRequester.requestFocus()
                }
            }
        }
        // The error line sits one unit below the input and animates in and out with the error.
        ValidationError(error != null, error ?: "", Modifier.padding(top = 1.unit))
    }
}

@Composable
private fun CheckboxField(
    field: CheckboxField,
) {
    val label by field.textState.collectAsState()
    val checked by field.checkedState.collectAsState()

    // The change handler is remembered per field and writes the new state straight into
    // checkedState.
    Checkbox(
        checked,
        onCheckedChange = remember(field) { { newValue: Boolean -> field.checkedState.value = newValue } },
        label = label.localize(LocalI18n.current),
    )
}

@Composable
@Deprecated("Deprecated together with `ComboBoxField`")
private fun <T> DropdownField(
    field: ComboBoxField<T>,
) {
    // Adapts a ComboBoxField to the generic DropdownField by collecting its label, value, options,
    // modifiers and filter flows.
    val label by field.labelState.collectAsState()
    val value by field.selectedValueState.collectAsState()
    val options by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    val filter by field.filterState.collectAsState()

    // The icon slot is only provided when the label carries an icon.
    val labelIcon: (@Composable (Modifier) -> Unit)? = label.icon?.let { svgIcon ->
        @Composable { iconModifier: Modifier -> Icon(image = svgIcon.toImageDataResource().uiImage, modifier = iconModifier) }
    }

    // A null filter from the field hides the filter input. The setter is remembered per field and
    // writes straight into selectedValueState.
    DropdownField(
        label.text,
        labelIcon,
        options,
        filter,
        modifiers,
        value,
        remember(field) { { newValue: T -> field.selectedValueState.value = newValue } },
    )
}
