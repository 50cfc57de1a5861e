/*
 * Renders the advanced settings panel as a collapsible section that shows each optional preference
 * only when its field in SettingsViewState.Advanced is non-null, and sends each edit to
 * SettingsViewModel.Advanced. Toggles and dropdowns pass changes straight to the model. The extra
 * HTTP header, custom SSH executable path and SOCKS port range keep their own remembered Compose
 * state and reach the model either per edited text or after a delayed validation. Dangerous
 * settings share one indented label layout, and private helpers supply display names and turn
 * port-range text into a saved range or a localized error.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.network.InvalidPortRangeException
import com.jetbrains.app.network.PortOutOfRangeException
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.tinylog.Level

/**
 * A null state field hides its row entirely, so the view model controls which preferences appear;
 * only the warning banner and the HTTP logging verbosity dropdown are rendered unconditionally.
 */
@Composable
fun AdvancedSection(
  state: SettingsViewState.Advanced,
  model: SettingsViewModel.Advanced
) {
  val i18n = localI18n.current
  // A non-null remote environment id switches the log level label from "Log level:" to "Agent log
  // level:".
  val remDevId = localRemoteEnvironmentId.current
  CollapsibleSection(
    titleContent = {
      Text(i18n.tr("Advanced"))
    },
    accessibleContent = i18n.tr("Advanced settings"),
    onExpand = model::onSectionExpand
  ) {
    state.showInstalledBuild?.let {
      BooleanPreference(
        checked = it,
        onCheckedChanged = model::onShowInstalledBuildChange,
        label = i18n.tr("Display build numbers for installed tools"),
      )
    }
    state.allowPatches?.let {
      BooleanPreference(
        checked = it,
        onCheckedChanged = model::onAllowPatchesChange,
        label = i18n.tr("Allow updating tools via patches"),
      )
    }
    state.submitExceptionsAutomatically?.let {
      BooleanPreference(
        checked = it,
        onCheckedChanged = model::onSubmitExceptionsAutomaticallyChange,
        label = i18n.tr("Submit exceptions automatically"),
        subtitle = i18n.tr("Exception messages are not submitted")
      )
    }
    // The name is remembered without a key, so a later change to state.additionalHeaderName does
    // not replace what the field already shows.
    state.additionalHeaderName?.let { additionalHeaderName ->
      var name by remember {
        mutableStateOf(TextFieldValue(additionalHeaderName))
      }
      var value by remember {
        // A null value means "not loaded yet": the field gets empty text with isValueLoaded false
        // until the user types or the testing effect below fills it.
        mutableStateOf<TextFieldValue?>(null)
      }
      val layoutDirection = LocalLayoutDirection.current
      KeyWithSecretValue(
        paddingValues = PaddingValues(
          start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 3.5.unit,
          end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 3.5.unit
        ),
        label = i18n.tr("Additional HTTP header"),
        description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
        keyLabel = i18n.tr("Name"),
        valueLabel = i18n.tr("Value"),
        key = name,
        value = value ?: TextFieldValue(""),
        isValueLoaded = value != null,
        onKeyInput = { newKey ->
          if (newKey.text != name.text) {
            // Only a changed text reaches the model, so cursor or selection moves, which also
            // produce a new TextFieldValue, do not trigger a write.
            model.onAdditionalHeaderNameChange(newKey.text)
          }
          name = newKey
        },
        onValueInput = { newValue ->
          if (newValue.text != value?.text) {
            model.onAdditionalHeaderValueChange(newValue.text)
          }
          value = newValue
        }
      )
      val isTestingEnvironment = LocalTestingEnvironment.current
      // Keyed on the stored value, and it acts only while the local value is still null, so it
      // never overwrites typed text. A stored 5-character value yields "*****", and a null stored
      // value yields an empty string that still counts as loaded.
      LaunchedEffect(state.additionalHeaderValue) {
        // in a testing environment, fill the value with a mask of the stored header value's length
        if (isTestingEnvironment && value == null) {
          value = TextFieldValue(("*".repeat(state.additionalHeaderValue?.length ?: 0)))
        }
      }
    }

    // The tag name inside [icon]...[/icon] must match a key of inlineIcons, here "warning", for
    // the icon to be substituted into the text.
    Field {
      WithContentColor(CrystalPalette.Statuses.yellowText) {
        TaggedText(
          i18n.tr("[icon]warning[/icon] Do not change these settings unless you are advised to"),
          inlineIcons = mapOf(
            "warning" to @Composable { iconModifier: Modifier ->
              Icon(
                GenericImageKeys.warning, null, 2.5.unit, iconModifier
                  .padding(end = 1.unit),
              )
            }
          )
        )
      }
    }

    // Item labels are each GraphicsApi's name as is, not passed through i18n, and the test tags
    // identify the label, dropdown anchor and dropdown.
    state.graphicsApi?.let {
      Field(containerPaddingValues = PaddingValues(
              start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
              top = 0.75.unit,
              end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
              bottom = 1.unit
            ),
            label = {
              DangerousSettingsLabel(
                text = i18n.tr("Renderer:"),
                modifier = Modifier.testTag("rendererLabelTestTag")
              )
            },
            input = {
              Select(
                items = GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) },
                selected = it,
                onChange = model::onGraphicsApiChange,
                anchorModifier = Modifier.testTag("rendererDropdownTextTag"),
                modifier = Modifier.testTag("rendererTestTag")
              )
            }
      )
    }

    // Items come from state.availableLoggingLevels with fixed English names from getDisplayName,
    // unlike the HTTP verbosity names below, which are localized.
    state.loggingLevel?.let {
      Field(containerPaddingValues = PaddingValues(
              start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
              top = defaultFieldPaddings.calculateTopPadding(),
              end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
              bottom = 1.unit
            ),
            label = {
              DangerousSettingsLabel(
                text = if(remDevId == null)  i18n.tr("Log level:") else i18n.tr("Agent log level:"),
                modifier = Modifier.testTag("logLevelLabelTestTag")
              )
            },
            input = {
              Select(
                items = state.availableLoggingLevels.map { SelectItem(it.getDisplayName(), it) },
                selected = it,
                onChange = model::onLoggingLevelChange
              )
            })
    }

    Field(
      containerPaddingValues = PaddingValues(
        start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        top = defaultFieldPaddings.calculateTopPadding(),
        end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        bottom = 1.unit
      ),
      label = {
        DangerousSettingsLabel(
          text = i18n.tr("Verbose HTTP logging:"),
          modifier = Modifier.testTag("httpLoggingLabelTestTag")
        )
      },
      input = {
        Select(
          items = state.availableHttpLoggingVerbosity.map { SelectItem(it.getDisplayName().localize(i18n), it) },
          selected = state.httpLoggingVerbosity,
          onChange = model::onHttpLoggingVerbosityChange
        )
      })

    // Keys are "version (debugName)". associateBy keeps the last executable for a repeated key, so
    // two detections with the same version and debug name show as one entry.
    state.sshExecutableLocations?.let { sshExecutableLocations ->
      val locationItems = sshExecutableLocations.map { SshExecutableItem.Entry(it) }.associateBy {
        "${it.sshExecutable.version} (${it.sshExecutable.debugName})"
      }
      // The built map keeps insertion order, so the dropdown lists Default first (only when
      // something was detected), then the detected entries, then Custom last.
      val availableLocations = buildMap<String, SshExecutableItem> {
        if (locationItems.isNotEmpty()) put("Default", SshExecutableItem.Default)
        putAll(locationItems)
        put("Custom", SshExecutableItem.Custom)
      }

      // Starts from the stored executable's location, or empty when none is stored.
      var textFieldValue by remember { mutableStateOf(TextFieldValue(state.userSelectedSshExecutable?.location ?: "")) }
      // Computed once during the first composition by asking the model to validate the stored
      // path; a blank path counts as no error without calling the model.
      var isError by remember { mutableStateOf(if (textFieldValue.text.isBlank()) false else !model.onCustomSshExecutablePathChange(textFieldValue.text)) }
      // True from a keystroke until that text has been validated; it drives the trailing Loader.
      var isDirty by remember { mutableStateOf(false) }

      // A stored executable found among the detected ones selects its entry. Any other stored
      // executable selects Custom, and none selects Default, or Custom when nothing was detected.
      // Because the state is remembered without keys, later state changes do not reset it.
      var selectedItem by remember {
        mutableStateOf<SshExecutableItem>(
          state.userSelectedSshExecutable?.let { executable ->
            if (sshExecutableLocations.contains(executable)) SshExecutableItem.Entry(executable)
            else SshExecutableItem.Custom
          } ?: if (locationItems.isNotEmpty()) SshExecutableItem.Default else SshExecutableItem.Custom
        )
      }

      Field(
        containerPaddingValues = PaddingValues(
          start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = defaultFieldPaddings.calculateTopPadding(),
          end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        label = {
          DangerousSettingsLabel( i18n.tr("SSH executable location:"))
        },
        input = {
          Column {
            // Default sends null and Entry sends its executable. Custom sends nothing here,
            // because a custom path reaches the model only through onCustomSshExecutablePathChange
            // once typed.
            Select(
              items = availableLocations.map { SelectItem(it.key, it.value) },
              selected = selectedItem,
              onChange = { selected ->
                selectedItem = selected
                if (selected is SshExecutableItem.Default) {
                  model.onSshExecutableChange(null)
                }
                else if (selected is SshExecutableItem.Entry) {
                  model.onSshExecutableChange(selected.sshExecutable)
                }
              })

            // The job and scope are remembered inside this branch, so leaving Custom removes them
            // and the scope is cancelled with it, dropping any pending validation.
            if (selectedItem is SshExecutableItem.Custom) {
              var job by remember { mutableStateOf<Job?>(null) }
              val scope = rememberCoroutineScope()

              Input(
                textFieldValue,
                Modifier,
                isError = isError,
                onValueChange = { input ->
                  job?.cancel()
                  isDirty = true
                  isError = false
                  textFieldValue = input
                  job = scope.launch {
                    // The text is stored at once, and each keystroke cancels the
                    // previous job first, so only the latest input survives the one-second pause.
                    // Typing "ab" quickly validates "ab" once, never "a".
                    delay(1000)
                    // The model check runs on Dispatchers.IO rather than the UI thread.
                    withContext(Dispatchers.IO) {
                      // A second guard beside cancellation: validation proceeds only if the field
                      // still holds exactly this input.
                      if (textFieldValue == input) {
                        // isError was cleared by the keystroke, and isDirty is false only if
                        // another job already validated, so each input is checked at most once.
                        if (!isError && isDirty) {
                          // The model returns true for an accepted path, so its negation becomes
                          // the error flag shown on the input.
                          isError = !model.onCustomSshExecutablePathChange(textFieldValue.text)
                          isDirty = false
                        }
                      }
                    }
                  }
                },
                trailingContent = {
                  if (isDirty) {
                    Loader()
                  }
                }
              )
            }
          }
        }
      )
    }

    state.sshDynamicForwardingPortRange?.let { sshDynamicForwardingPortRange ->
      var startTextFieldValue by remember {
        mutableStateOf(TextFieldValue(sshDynamicForwardingPortRange.start.toString()))
      }
      var endTextFieldValue by remember {
        mutableStateOf(TextFieldValue(sshDynamicForwardingPortRange.end.toString()))
      }
      var sshDynamicPortForwardingError by remember {
        mutableStateOf<String?>(null)
      }
      // Set by either input; the effect below saves only while it is true, so the initial values
      // are never validated on first display.
      var dirty by remember {
        mutableStateOf(false)
      }
      Field(
        containerPaddingValues = PaddingValues(
          start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
          top = defaultFieldPaddings.calculateTopPadding(),
          end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
          bottom = 1.unit
        ),
        label = {
        Column {
          SpacedRow(1.unit) {
            // alignByBaseline on each child lines up the label, both inputs and the dash on one
            // text baseline inside the row.
            DangerousSettingsLabel(i18n.tr("SSH SOCKS proxy port range:"), Modifier.alignByBaseline())
            Input(
              modifier = Modifier.width(6.unit).alignByBaseline(),
              value = startTextFieldValue,
              isError = sshDynamicPortForwardingError != null,
              onValueChange = {
                startTextFieldValue = it
                dirty = true
              }
            )
            Text("-", modifier = Modifier.alignByBaseline())
            Input(
              modifier = Modifier.width(6.unit).alignByBaseline(),
              value = endTextFieldValue,
              isError = sshDynamicPortForwardingError != null,
              onValueChange = {
                endTextFieldValue = it
                dirty = true
              }
            )
            ContextHelp("More on the SSH SOCKS proxy port range") {
              Text(i18n.tr("The range of local ports that will be used by Toolbox App to allocate a SOCKS proxy required for the SSH dynamic port forwarding. Each connection requires one port."))
            }
          }

          // The error text expands in when a message appears and shrinks out when validation later
          // returns null.
          FadeInOut(sshDynamicPortForwardingError,
                    enter = fastVerticalExpandTransition,
                    exit = fastVerticalShrinkTransition) { error ->
            if (error != null) {
              Text(error)
            }
          }
        }
      })
      // Each change to either text restarts the effect and cancels the pending delay, so saving
      // happens 1.5 seconds after the last edit; typing "8", "80", "808", "8080" quickly validates
      // only "8080". Clearing dirty restarts it once more, but the check then does nothing.
      LaunchedEffect(startTextFieldValue.text, endTextFieldValue.text, dirty) {
        if (dirty) {
          delay(1500)
          // A null result means the range was saved, which also clears any earlier error.
          sshDynamicPortForwardingError = model.validateAndSave(i18n, startTextFieldValue, endTextFieldValue)
          dirty = false
        }
      }
    }

    state.daemon?.let {
      BooleanPreference(
        checked = it,
        onCheckedChanged = model::onDaemonChange,
        label = i18n.tr("Enable jetbrainsd"),
        subtitle = i18n.tr("Enable to handle jetbrains:// URIs"),
      )
    }

    // The setting carries a value and a lock flag; a locked setting is shown disabled and gains a
    // lock icon whose context help explains that it is controlled externally.
    state.daemonHealthReporting?.let {
      BooleanPreference(
        checked = it.value,
        enabled = !it.isLocked,
        onCheckedChange = model::onDaemonHealthReportingChange,
        label = { labelModifier ->
          val lockIcon = if (it.isLocked) {
            // Only the icon's text and onContextHelp are used, passed to TextWithContextHelp as
            // the lock description and lock content; when unlocked both are null.
            ContextHelpIcon(
              image = GenericImageKeys.lock,
              text = i18n.tr("More on the restricted status"),
            ) {
              Text(i18n.tr("This setting is controlled externally"))
            }
          } else {
            null
          }
          TextWithContextHelp(i18n.tr("Send daemon connection statistics"), lockIconDescription = lockIcon?.text, modifier = labelModifier, lockContent = lockIcon?.onContextHelp)
        },
        description = {
          Text(i18n.tr("Send hourly daemon connection lifecycle data to JetBrains"))
        }
      )
    }

    state.daemonSshClient?.let {
      BooleanPreference(
        checked = it,
        onCheckedChanged = model::onDaemonSshClientChange,
        label = i18n.tr("Enable jetbrainsd SSH client"),
        subtitle = i18n.tr("Uses the daemon SSH API to connect to remote environments via SSH. \nThis option will become a default one in the following release and will be removed from the UI.")
      )
    }
  }
}

/**
 * Indents content by the current text style's font size, taking its numeric value as dp (14 sp
 * becomes 14 dp), then puts a single-space Text before the content.
 */
@Composable
internal fun withDangerousSettingLayout(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit
) {
  Row(
    modifier = modifier.padding(
      start = LocalTextStyle.current.fontSize.value.dp
    )
  ) {
    Text(" ")
    content()
  }
}

@Composable
private fun DangerousSettingsLabel(
  text: String,
  modifier: Modifier = Modifier
) {
  // Every dangerous-setting label in this section goes through this wrapper, so they all share the
  // same indent.
  withDangerousSettingLayout(modifier) {
    Label(text)
  }
}

/**
 * Fixed English names for the six tinylog levels, used as dropdown labels without translation.
 */
private fun Level.getDisplayName(): String {
  return when (this) {
    Level.OFF -> "Off"
    Level.ERROR -> "Error"
    Level.WARN -> "Warn"
    Level.INFO -> "Info"
    Level.DEBUG -> "Debug"
    Level.TRACE -> "Trace"
  }
}

/**
 * Names here are passed through localize(i18n) by the caller before display.
 */
private fun HttpLoggingVerbosity.getDisplayName(): String {
  return when (this) {
    HttpLoggingVerbosity.None -> "None"
    HttpLoggingVerbosity.Basic -> "Basic"
    HttpLoggingVerbosity.Headers -> "Headers"
  }
}

/**
 * Parses both fields, saves the range, and returns null on success or a localized message for the
 * failure. toInt throws NumberFormatException for text such as "" or "80a"; the two port
 * exceptions may come from building PortRange or from the save call. Any other exception is not
 * caught here and propagates to the calling effect.
 */
private fun SettingsViewModel.Advanced.validateAndSave(
  i18n: I18n,
  startTextFieldValue: TextFieldValue,
  endTextFieldValue: TextFieldValue
): String? {
  return try {
    val start = startTextFieldValue.text.toInt()
    val end = endTextFieldValue.text.toInt()

    // The model is reached only after both texts parse, so non-numeric input never causes a save.
    onSshDynamicPortForwardingRangeChange(PortRange(start, end))
    null
  }
  catch (e: NumberFormatException) {
    i18n.tr("Argument should be a number")
  }
  catch (e: InvalidPortRangeException) {
    i18n.tr("The lower bound of the port range should be less than the upper one")
  }
  catch (e: PortOutOfRangeException) {
    i18n.tr("The port range should be within the range [1, 65535]")
  }
}
