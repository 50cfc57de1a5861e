/*
 * Builds a developer showcase screen of widgets, dialogs and icons, laid out as switchable tabs.
 * KitchenSinkView.render exposes the snackbar manager as a composition local and takes the view
 * model from the tool view manager. It then hands the view model, the tray icon manager or the
 * view model's dialog manager down to one composable per tab. Most tabs are stacks of Component
 * rows or titled Section blocks whose buttons call view model methods or launch dialog coroutines.
 * The bottom of the file maps the demo's toast, question, error and progress calls onto the
 * DialogManager's alert, confirmation and input dialogs, and wraps material widgets in the short
 * signatures the demos use.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.localEntityRendererHelper
import com.jetbrains.toolbox.ui.localSnackbarManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.fileType.images.allKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.allKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color.Companion.Transparent
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Dropdown
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.IconButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.RadioButton
import androidx.compose.material.Slider
import androidx.compose.material.TextFieldDefaults
import androidx.compose.ui.unit.sp
import com.jetbrains.toolbox.ui.components.Loader
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.TooltipArea as CrystalTooltipArea
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.ui.components.Card

/**
 * Renders Screen.KitchenSink using the three managers given to the constructor; descendants read
 * the snackbar manager through localSnackbarManager rather than as a parameter.
 */
class KitchenSinkView(
    private val snackbarManager: SnackbarManager,
    private val toolViewManager: ToolViewManager,
    private val trayIconManager: TrayIconManager
) : UiRenderer<Screen.KitchenSink> {

    /**
     * Rebuilds the whole tab list on each recomposition and shows the selected tab; only the
     * selected index is kept across recompositions, as remembered state.
     */
    @Composable
    override fun render(data: Screen.KitchenSink) {
        CompositionLocalProvider(
            localSnackbarManager provides snackbarManager
        ) {
            View(data) {
                // Asked for again on each recomposition; every built-in tab that needs the view
                // model or its dialog manager gets this one instance.
                val viewmodel = toolViewManager.kitchenSink()
                // Starts at 0, the "Toolbox App" tab; remember keeps the choice across
                // recompositions, but it resets when the view leaves composition.
                val selectedTabIndex = remember { mutableStateOf(0) }
                // Registered tabs follow the seven built-in ones, so the first registered tab sits
                // at index 7 and the rest keep the order all() returns.
                val tabsFromRhizome = KitchenSinkTabEntity.all()

                // Built-in tabs first, then the tabs registered in rhizome
                val tabs = listOf(
                    TabSwitchItemTitleImpl("Toolbox App", contentPadding = PaddingValues()) {
                        section.fill {
                            ToolboxAppComponents(viewmodel, trayIconManager = trayIconManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Gateway", contentPadding = PaddingValues()) {
                        section.fill {
                            GatewayComponents(viewmodel.dialogManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Station", contentPadding = PaddingValues()) {
                        section.fill {
                            StationComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("IDE Services", contentPadding = PaddingValues()) {
                        section.fill {
                            IdeServicesComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("Utils", contentPadding = PaddingValues()) {
                        section.fill {
                            UtilsComponents()
                        }
                    },
                    TabSwitchItemTitleImpl("Icons", contentPadding = PaddingValues()) {
                        section.fill {
                            IconExplorer()
                        }
                    },
                    TabSwitchItemTitleImpl("Daemon", contentPadding = PaddingValues()) {
                        section.fill {
                            DaemonComponents()
                        }
                    },
                ) + tabsFromRhizome.map { tab ->
                    TabSwitchItemTitleImpl(tab.name, contentPadding = PaddingValues()) {
                        // The entity's type picks the layout: Fill fills the section, while Basic
                        // passes its own padding values to a basic section; either way the content
                        // is rendered through the helper read from the composition local.
                        when (val type = tab.type) {
                            KitchenSinkTabEntity.Type.Fill -> section.fill {
                                localEntityRendererHelper.current.renderDynamic(tab.content)
                            }

                            is KitchenSinkTabEntity.Type.Basic -> section.basic(type.paddingValues) {
                                localEntityRendererHelper.current.renderDynamic(tab.content)
                            }
                        }
                    }
                }
                // No tab can be closed, so the list changes only when the
                // registered tabs change.
                BasicTabSwitch(
                    items = tabs,
                    selectedTabIndex = selectedTabIndex.value,
                    onSwitch = { index, _ -> selectedTabIndex.value = index },
                )
            }
        }
    }
}

/**
 * Lays out one demo entry as a full-width row with children packed from the start and aligned to
 * the top, so entries of different heights line up at their top edges.
 */
@Composable
private fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

@Composable
private fun ActionContextDemo() {
    // The action is built again on each composition of this demo, with a fixed id and an
    // untranslated name passed through notr.
    val demoAction = buildAction(
        id = ActionId("kitchen-sink.context.demo"),
        name = notr("Context demo action"),
    ) {
        // The dynamic block sets enabled only when the context holds a window id, so only inside
        // a window; elsewhere the action keeps whatever state buildAction gives by default.
        dynamic {
            if (UIDataKeys.windowId in context) {
                enabled = true
            }
        }
    }

    val context = LocalActionContext.current
    // present evaluates the action against the current context, which runs the dynamic block
    // above; the type of the result decides whether the enabled note below appears.
    val actionPerform = demoAction.present(context)

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(getUnit(1)),
        horizontalAlignment = Alignment.Start,
    ) {
        // A bordered box at least six units tall keeps the context readout visible even when it
        // holds one short line.
        Column(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = CrystalPalette.General.primaryText.current,
                    shape = RectangleShape,
                )
                .padding(getUnit(1))
                .heightIn(min = getUnit(6)),
            verticalArrangement = Arrangement.spacedBy(getUnit(0.5)),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Current context",
                style = MaterialTheme.typography.subtitle2,
            )
            // The lookup yields null when the key is absent, and the text then reads
            // "windowId=null".
            val windowId = context[UIDataKeys.windowId]
            Text(
                text = "windowId=${windowId}",
            )
        }
        // Shown only when present returns the Enabled variant; any other result leaves just the
        // bordered readout.
        if (actionPerform is ActionPerform.Enabled) {
            Text(
                text = "Wide window action is enabled"
            )
        }
    }
}

@Composable
private fun IconExplorer() {
    // The four key lists are gathered once per entry into composition, so toggling tint or
    // changing zoom does not enumerate all keys again.
    val items = remember {
        listOf(
            "Generic icons" to GenericImageKeys.allKeys(),
            "JB icons" to JetBrainsImageKeys.allKeys(),
            "Third party icons" to ThirdPartyImageKeys.allKeys(),
            "File type icons" to FileTypeImageKeys.allKeys(),
        )
    }

    var tint by remember { mutableStateOf(true) }
    Checkbox(tint, onCheckedChange = { tint = it }, label = "Tint")
    // With tint off, the filter gets Color.Unspecified instead of the palette's icon color.
    val tintColor =
        if (tint) CrystalPalette.General.primaryIcon.current else Color.Unspecified

    // Zoom starts at 1, the slider bounds it to 1..5, and the buttons below step it by 0.25.
    var zoom by remember { mutableStateOf(1f) }
    SpacedRow(spacing = 0.75.unit) {
        RangeSlider("Zoom", zoom, 1f..5f, onChange = { zoom = it })
        // Disabled below 1.5, so this button steps down no further than 1.25: one press from 1.5
        // gives 1.25, which disables it. Only the slider reaches 1.
        Button(
            "-",
            onClick = { zoom -= 0.25f },
            enabled = zoom >= 1.5f,
        )
        // Clamped at 5 to match the slider's top: one press from 4.9 gives 5.15, which is stored
        // as 5.
        Button("+", onClick = { zoom = (zoom + 0.25f).coerceAtMost(5f) })
    }

    // Each title and key list becomes a titled block whose icons flow in rows, spaced one unit
    // apart both ways.
    items.forEach { (title, keys) ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, Modifier.padding(top = 1.5.unit, bottom = 0.75.unit))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalArrangement = Arrangement.spacedBy(1.unit),
            ) {
                // Each key gets a card whose image is laid out at 16 units and then scaled by
                // zoom. Scaling draws the icon larger without growing the 16-unit slot the FlowRow
                // measures.
                keys.forEach { key ->
                    Card(onClick = {}) {
                        // Hovering for 600 ms shows the key's id at the cursor, anchored
                        // bottom-end and shifted 4 dp left and 4 dp down. Clicking the card does
                        // nothing.
                        TooltipArea(
                            tooltip = {
                                Text(
                                    text = key.id,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color(235, 235, 235))
                                        .padding(8.dp)
                                )
                            },
                            delayMillis = 600,
                            tooltipPlacement = TooltipPlacement.CursorPoint(
                                alignment = Alignment.BottomEnd,
                                offset = DpOffset(-4.dp, 4.dp)
                            )
                        ) {
                            // The key's id doubles as the image's description.
                            Image(
                                key,
                                key.id,
                                modifier = Modifier
                                    .size(16.unit)
                                    .scale(zoom),
                                colorFilter = ColorFilter.tint(color = tintColor)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    // Stacks six titled sections three units apart; only the text field section receives the view
    // model and the tray icon manager.
    SpacedColumn(spacing = 3.unit) {
        Section("Buttons") { ButtonsComponents() }

        Section("Text fields and check boxes") {
            TextFieldAndCheckBoxesComponents(
                viewmodel = viewmodel,
                trayIconManager = trayIconManager
            )
        }

        Section("Tooltip") {
            TooltipComponents()
        }

        Section("Progressbars") {
            ProgressbarsComponents()
        }

        Section("Tabs") {
            TabsComponents()
        }

        Section("Dropdown") {
            DropdownComponents()
        }

    }
}

@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) {
    // Reuses the same row of buttons as the Toolbox App tab, followed by a loader beside a
    // sign-out button.
    SpacedColumn(spacing = 2.unit) {
        Section("Buttons") { ButtonsComponents() }
        Section("Busy components") { BusyComponentsComponents(viewmodel = viewmodel) }
    }
}

@Composable
private fun UtilsComponents() {
    SpacedColumn(spacing = 3.unit) {
        Text("If you use markdown, make sure IntelliJ Markdown asset is loaded before making an async call")

        // The sample string is rebuilt as a local on every recomposition, but the effect below
        // reads it only once. A change here shows up only after the tab leaves and re-enters
        // composition.
        var markdown = "# This is h1 in black\n" +
                "## This is h2 in black\n" +
                "### This is h3 in black\n" +
                "\n" +
                "**This is bold text in black**\n" +
                "\n" +
                "*This is italic text in black*\n" +
                "\n" +
                "- This\n" +
                "  * is\n" +
                "    + a list with\n" +
                "      + four different colored circles as bullet points\n" +
                "\n" +
                "1. This\n" +
                "1. is\n" +
                "1. an ordered list in blue\n" +
                "\n" +
                "---" +
                "\n" +
                "\n" +
                "[This is a link](www.demo-site.example)\n" +
                "\n" +
                "`This is an inline code span`\n" +
                "\n" +
                "```\n" +
                "This is a fenced code block\n" +
                "```\n" +
                "\n" +
                "<br/>This is an inserted text<br/>\n" +
                "\n" +
                "*** This is bold and italic text ***\n" +
                "\n" +
                "This is a table:\n" +

                "| Col 1 | Col 2 | Col 3 |\n" +
                "| --- | --- | --- |\n" +
                "| A | B | C |\n" +
                "| D | E | F |"

        // Holds the generated HTML across recompositions; until the effect completes, the view
        // renders this state's initial value.
        var renderedMarkdown by remember { mutableStateOf("") }

        // Keyed on the constant true, so the effect runs once per entry into composition and is
        // cancelled if the tab leaves first. Parsing happens in the effect's coroutine, not in the
        // composable body.
        LaunchedEffect(true) {
            renderedMarkdown = IntelliJMarkdown.parseToHTML(markdown)
        }

        // The text color reaches the HTML wrapper as an argument, taken from the palette's primary
        // text color.
        HTML(modifier = Modifier.padding(8.unit), html = renderedMarkdown, textColor = CrystalPalette.General.primaryText.current)
    }
}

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
            // Starts non-empty, so the warning is hidden at first; clearing the field shows it on
            // the next recomposition.
            var inputValue by remember { mutableStateOf("256")}
            // The clip and the border share the same rounded shape, so the orange border follows
            // the clipped corners; the field's unfocused indicator line is made transparent.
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

            // Checks only for zero length, so a field holding spaces counts as filled.
            if(inputValue.isEmpty()) {
                Text("It is empty", color = Orange400, fontSize = FontSize.small(), modifier = Modifier.padding(top = getUnit(1)))
            }
        }
    }
    Component {
        var text by remember { mutableStateOf("My new folder") }
        // The box takes half the row's width and the field fills the box, so the field ends up
        // half the row's width.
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
        // The dropdown's anchor shows whatever string this holds; picking an item replaces it with
        // that item's text.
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
            Checkbox(false, {})
            Text("Not checked by default")
        }
    }

    Component {
        Row {
            Checkbox(true, {})
            Text("Checked by default")
        }
    }

    Component {
        var selectedOption by remember { mutableStateOf("Option 1") }
        // Twelve entries show a long menu; the state starts at the first one.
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

    // Coroutines launched in the shared scope are cancelled when GatewayComponents leaves
    // composition.
    Component {
        Column {
            Row {
                // With no action text, showToast becomes an info-level alert with an OK button.
                Button("Show toast") {
                    uiCoroutineScope.launch {
                        dialogManager.showToast(
                            message = "Long long test"
                        )
                    }
                }
                // The action text turns this toast into a confirmation. Only a positive answer
                // runs onAction, which launches a second coroutine in the same scope for the
                // yes/no question; that answer is dropped.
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
                // Warning severity is passed, but because an action text is given, the
                // confirmation branch runs and severity is not used. Confirming opens a
                // short-answer input prefilled with the long text.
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
                // LongAnswerQuestion maps to the same general input dialog as the short answer,
                // prefilled with "default text"; the result is discarded.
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
                // Calls the manager's alert dialog directly at warning level, with a single text
                // paragraph as the body.
                dialogManager.showAlertDialog(
                    alertLevel = AlertLevel.WARNING,
                    title = notr("Discard changes"),
                    message = listOf(DescriptionTree.Text(notr("Are you sure you want to discard changes?"))),
                    okButtonText = notr("Discard"),
                )
            }
        }
    }

    Component {
        // selected is fixed to PROCEED because no state records a pick. Clicking any option starts
        // the same dialog flow.
        RadioGroup {
            for (selectionOption in ClickToProceed.values()) {
                RadioItem(selected = ClickToProceed.PROCEED == selectionOption, onClick = {
                    uiCoroutineScope.launch {
                        // After a 3-second delay, asks a confirmation whose positive button is the
                        // first choice: confirming returns PROCEED and declining returns CANCEL.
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
                        }

                        // The error alert opens only if the returned value equals ERROR.
                        if (choice == ClickToProceed.ERROR) {
                            dialogManager.showAlertDialog(
                                alertLevel = AlertLevel.ERROR,
                                title = notr("There was an error"),
                                message = listOf(DescriptionTree.Text(notr("Proceeding will not lead to anything good"))),
                                okButtonText = notr("Ok"),
                            )
                        }
                    }
                }
                ) {
                    // Labels come from displayText, so "PROCEED" becomes "Proceed".
                    Text(selectionOption.displayText())
                }
            }
        }
    }

    Component {
        Button("Show error dialog") {
            uiCoroutineScope.launch {
                // details is null, so the alert body holds only the error message; the secondary
                // text labels the alert's single button.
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
                // Waits three seconds, then shows an info alert reading "Done: " followed by the
                // details.
                dialogManager.showProgressDialog(
                    title = "Downloading",
                    details = "we are downloading something, trust us",
                    canBeCancelled = true
                ) {
                    kotlinx.coroutines.delay(3000)
                }
            }
        }
    }
}

@Composable
fun StationComponents(viewmodel :KitchenSinkViewModel) = Column(Modifier.fillMaxWidth()) {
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
        // The view model's flow is collected as Compose state, so each newly emitted list
        // recomposes the button column.
        val realToolList by viewmodel.installedTools.collectAsState()

        // For every tool show a popup button
        SpacedColumn(getUnit(1)) {
            realToolList.forEach {
                // One button per installed tool, labeled with its name and version; a click passes
                // the raw value of the tool's channel id.
                Button("Project popup for ${it.name} (${it.version})") {
                    viewmodel.showIdeProjectPopup(it.channelId.value)
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    SpacedColumn(spacing = 1.unit) {
        Text(title, style = MaterialTheme.typography.subtitle2)
        content()
    }
}

@Composable
private fun RangeSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    SpacedRow(spacing = 0.5.unit, verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $value")
        Slider(value, onChange, Modifier.width(30.unit), valueRange = range)
    }
}

@Composable
private fun ButtonsComponents() {
    // One of each button variant, each with a no-op click; "Disabled" is the only one that cannot
    // be pressed.
    SpacedRow(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
        Button("Default", onClick = {})
        Button("Primary", primary = true, onClick = {})
        Button("Text", text = true, onClick = {})
        Button("Danger", danger = true, onClick = {})
        Button("Large", large = true, onClick = {})
        Button("Disabled", enabled = false, onClick = {})
    }
}

@Composable
private fun TextFieldAndCheckBoxesComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    SpacedColumn(spacing = 1.unit) {
        var text by remember { mutableStateOf("") }
        TextField(value = text, onValueChange = { text = it }, singleLine = true, placeholder = { Text("Text field") })
        // The check box follows the tray icon itself, so it shows the icon's real state.
        val trayIconVisible by trayIconManager.visible.collectAsState()
        // Checking calls show and unchecking calls hide; the box redraws when the manager's
        // visible flow emits.
        Checkbox(trayIconVisible, onCheckedChange = { if (it) trayIconManager.show() else trayIconManager.hide() }, label = "Tray icon")
        SpacedRow(spacing = 1.unit) {
            Button("Reset onboarding", onClick = { viewmodel.resetOnboarding() })
            Button("Run on main thread", onClick = { viewmodel.queueOnMainThread { text = "Ran on the main thread" } })
        }
    }
}

@Composable
private fun TooltipComponents() {
    SpacedRow(spacing = 1.unit) {
        CrystalTooltipArea(text = "A tooltip") { Text("Hover for a tooltip") }
    }
}

@Composable
private fun ProgressbarsComponents() {
    SpacedColumn(spacing = 1.unit) {
        // Without a progress value the first bar is indeterminate; the second is fixed at 0.4,
        // meaning 40 percent filled.
        LinearProgressIndicator(Modifier.width(40.unit))
        LinearProgressIndicator(0.4f, Modifier.width(40.unit))
        // Loader appears both without a progress value and with 0.4, each with its own label.
        Loader { Text("Loading") }
        Loader(progress = 0.4f) { Text("40%") }
    }
}

@Composable
private fun TabsComponents() {
    var selected by remember { mutableStateOf(0) }
    // Three tabs whose content is the title followed by "tab", for example "First tab"; the
    // selected index lives in remembered state starting at 0.
    BasicTabSwitch(
        items = listOf("First", "Second", "Third").map { TabSwitchItemTitleImpl(it) { Text("$it tab") } },
        selectedTabIndex = selected,
        onSwitch = { index, _ -> selected = index },
    )
}

@Composable
private fun DropdownComponents() {
    var selected by remember { mutableStateOf("First") }
    // Uses the file's string Dropdown wrapper; the selection starts at "First" and then follows
    // the last clicked item.
    Dropdown(selectedItem = selected, modifier = Modifier.width(getUnit(50)), onValueChanged = { selected = it }) {
        DropdownItem("First")
        DropdownItem("Second")
        DropdownItem("Third")
    }
}

@Composable
private fun BusyComponentsComponents(viewmodel: KitchenSinkViewModel) {
    SpacedRow(spacing = 1.unit, verticalAlignment = Alignment.CenterVertically) {
        // A bare loader next to a button that calls the view model's sign-out.
        Loader()
        Button("Sign out of the organisation", onClick = { viewmodel.ideServicesSignOut() })
    }
}

// The string dropdown the sections above use: the entries are listed by DropdownItem calls.
private class DropdownItemsScope {
    /**
     * Collects entry texts in call order and keeps duplicates.
     */
    val items = mutableListOf<String>()

    fun DropdownItem(text: String) {
        items += text
    }
}

@Composable
private fun Dropdown(selectedItem: String, modifier: Modifier = Modifier, onValueChanged: (String) -> Unit, items: DropdownItemsScope.() -> Unit) {
    // A fresh scope runs the builder on each composition, so the list matches the block's current
    // calls. Each text becomes a MenuItem whose click reports that same text, and the anchor shows
    // selectedItem as plain text.
    val texts = DropdownItemsScope().apply(items).items
    Dropdown(texts.map { MenuItem(it, onClick = { onValueChanged(it) }) }, modifier) { Text(selectedItem) }
}

@Composable
private fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    placeholder: @Composable (() -> Unit)? = null,
    unindicatedLine: Color = Color.Unspecified,
) {
    // Forwards to the material text field; the only color changed is the unfocused indicator,
    // which is set from unindicatedLine.
    androidx.compose.material.TextField(
        value, onValueChange, modifier, singleLine = singleLine, placeholder = placeholder,
        colors = TextFieldDefaults.textFieldColors(unfocusedIndicatorColor = unindicatedLine),
    )
}

@Composable
private fun RadioGroup(content: @Composable ColumnScope.() -> Unit) {
    // selectableGroup marks the column's children as one selection group in the semantics tree.
    Column(Modifier.selectableGroup(), content = content)
}

@Composable
private fun RadioItem(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The radio button and the content sit side by side, centred vertically; only the button
        // takes the click.
        RadioButton(selected, onClick)
        content()
    }
}

@Composable
private fun HTML(modifier: Modifier, html: String, textColor: Color) {
    // The text color reaches the HTML view through LocalContentColor rather than as an argument.
    CompositionLocalProvider(androidx.compose.material.LocalContentColor provides textColor) {
        SimpleHtmlView(html, modifier)
    }
}

private object IntelliJMarkdown {
    /**
     * Converts GitHub-flavoured Markdown to an HTML string. One flavour descriptor is shared by
     * the parser and the generator, and the generator receives the source text together with the
     * tree parsed from it.
     */
    fun parseToHTML(markdown: String): String {
        val flavour = GFMFlavourDescriptor()
        return HtmlGenerator(markdown, MarkdownParser(flavour).buildMarkdownTreeFromString(markdown), flavour).generateHtml()
    }
}

private val Orange500 = Color(0xFFF97A12)
private val Orange400 = Color(0xFFFB9A4B)

private object FontSize {
    fun small() = 12.sp
}

private enum class ClickToProceed {
    PROCEED, CANCEL, ERROR;

    /**
     * Lowercases the name and then capitalises the first letter, so "CANCEL" becomes "Cancel".
     */
    fun displayText(): String = name.lowercase().replaceFirstChar { it.uppercase() }
}

// The demo dialogs below are drawn with the dialogs the program has: a toast and an action toast
// as an alert or a confirmation, a question as a confirmation or an input dialog.
private enum class Severity { Info, Warning, Error }

/**
 * The class is sealed, so the when in showQuestionDialog covers every case without an else branch.
 */
private sealed class Question {
    class YesNoQuestion : Question()
    class ShortAnswerQuestion(val prepopulatedAnswer: String) : Question()
    class LongAnswerQuestion(val prepopulatedAnswer: String) : Question()
}

/**
 * Pairs a button label with the value returned when that choice is picked.
 */
private class Choice<T>(val text: String, val value: T)

private class ChoiceGroup<T>(val title: String, val choices: List<Choice<T>>)

/**
 * Wraps one message in a single untranslated text node, the body shape the alert, confirmation and
 * input dialogs take.
 */
private fun textOf(message: String) = listOf(DescriptionTree.Text(notr(message)))

/**
 * Defaults to Info severity; with no action text the call becomes an alert, and with one it
 * becomes a confirmation.
 */
private suspend fun DialogManager.showToast(message: String, actionText: String? = null, onAction: () -> Unit = {}) =
    showActionToast(message, actionText, Severity.Info, onAction)

/**
 * The alert branch picks AlertLevel by position: the severity's ordinal indexes
 * AlertLevel.entries, so Warning (ordinal 1) picks the second entry. The confirmation branch runs
 * onAction only when the dialog returns true, after it closes.
 */
private suspend fun DialogManager.showActionToast(message: String, actionText: String?, severity: Severity, onAction: () -> Unit) {
    if (actionText == null) {
        showAlertDialog(AlertLevel.entries[severity.ordinal], notr(""), textOf(message), notr("OK"))
    } else if (showConfirmationDialog(notr(""), textOf(message), notr(actionText), notr("Close"))) {
        onAction()
    }
}

/**
 * Returns the dialog's result typed as Any?: the confirmation's Boolean for a yes/no question, or
 * showInputDialog's result for either answer type. Both answer types use the general input type
 * and the prefilled answer.
 */
private suspend fun DialogManager.showQuestionDialog(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String,
    questionProvider: () -> Question,
): Any? = when (val question = questionProvider()) {
    is Question.YesNoQuestion -> showConfirmationDialog(notr(title), textOf(message), notr(positiveButtonText), notr(negativeButtonText))
    is Question.ShortAnswerQuestion -> showInputDialog(notr(title), textOf(message), InputType.GENERAL, question.prepopulatedAnswer, notr(positiveButtonText), notr(negativeButtonText))
    is Question.LongAnswerQuestion -> showInputDialog(notr(title), textOf(message), InputType.GENERAL, question.prepopulatedAnswer, notr(positiveButtonText), notr(negativeButtonText))
}

/**
 * Joins the message and any non-null details with a newline: details "retry" gives "Too many
 * static fields\nretry", and null gives the message alone.
 */
private suspend fun DialogManager.showErrorDialog(title: String, errorMessage: String, details: String?, secondaryButtonText: String) =
    showAlertDialog(AlertLevel.ERROR, notr(title), textOf(listOfNotNull(errorMessage, details).joinToString("\n")), notr(secondaryButtonText))

// Runs the work, then tells that it is done.
private suspend fun DialogManager.showProgressDialog(title: String, details: String, canBeCancelled: Boolean, work: suspend () -> Unit) {
    // The work runs to completion before any dialog shows, so nothing is displayed while it runs;
    // if it throws, the alert never appears.
    work()
    showAlertDialog(AlertLevel.INFO, notr(title), textOf("Done: $details"), notr("OK"))
}

// Runs the work, then asks for the first or the second choice.
private suspend fun <T> DialogManager.showProgressDialogWithChoices(title: String, message: String, choiceGroup: ChoiceGroup<T>, work: suspend () -> Unit): T {
    // Runs the work first, as above, then takes the first two choices by destructuring. Fewer than
    // two choices throws IndexOutOfBoundsException, and any beyond two are ignored.
    work()
    val (first, second) = choiceGroup.choices
    // Confirming returns the first choice's value and declining returns the second's; the two
    // buttons are labeled with the choices' texts.
    return if (showConfirmationDialog(notr(title), textOf(message), notr(first.text), notr(second.text))) first.value else second.value
}
