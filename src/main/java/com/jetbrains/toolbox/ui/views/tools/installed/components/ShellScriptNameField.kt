/*
 * Renders the shell script name input for an installed tool, along with a supporting description
 * and an error label about the shell launchers directory. Shell script settings are collected as
 * state. Whenever the display path or the enabled flag changes, a launched effect revalidates the
 * directory, and until that result arrives it is null and treated as blocking, which disables the
 * input. Each name edit is checked by the injected validator: only valid text reaches onChange,
 * while invalid text sets a flag that the description reads to show a format message. Every
 * "Configure…" link calls one helper, which logs a statistics event, requests highlighting of the
 * shell scripts form field and opens the settings screen.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.theme.CrystalPalette.General
import org.jetbrains.crystal.theme.CrystalPalette.Statuses

@Composable
fun ShellScriptNameField(
  scriptName: String?,
  defaultShellScriptName: String,
  onChange: (String) -> Unit,
) {
  val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
  val shellLauncherNameValidator = LocalShellLauncherNameValidator.current
  val settingManager = LocalSettingsManager.current
  val i18n = LocalI18n.current
  val settings = settingManager.settings.collectAsState()

  // This flag is written by the input's change handler and read by Description. It has no key, so
  // it keeps its value when shell scripts are toggled on or off.
  val shellScriptNameErrorState = remember { mutableStateOf(false) }

  val shellScriptEnabled = settings.value.shellScripts.enabled
  // Keyed on the whole settings value, so the display path is read again after any settings
  // change. A null path becomes the empty string, which is then validated like any other path.
  val shellScriptsLocation = remember(settings.value) { shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: "" }
  // Keyed on the same values as the effect below. A new location or enabled flag resets the result
  // to null, which counts as blocking, until the effect stores the fresh result.
  val locationValidationResult = remember(shellScriptsLocation, shellScriptEnabled) { mutableStateOf<ShellLaunchersDirectoryValidationResults?>(null) }
  // Validation runs in a coroutine. When scripts are disabled, the directory check is skipped and
  // Valid is reported, so no location error label can appear alongside the disabled label.
  LaunchedEffect(shellScriptsLocation, shellScriptEnabled) {
    locationValidationResult.value = if (shellScriptEnabled) {
      shellLaunchersDirectoryManager.validateDirectory(shellScriptsLocation)
    } else {
      ShellLaunchersDirectoryValidationResults.Valid
    }
  }

  val locationValidationResultState = locationValidationResult.value
  // Blocking while validation is pending (null) or when an Error says it blocks. An Error with
  // isBlocking false still shows its label but leaves the input enabled.
  val locationErrorIsBlocking = locationValidationResultState == null || (locationValidationResultState is ShellLaunchersDirectoryValidationResults.Error && locationValidationResultState.isBlocking)
  // The disabled case is checked first. Otherwise an Error result picks the location label, and
  // Valid or a pending (null) result shows no error label.
  val errorLabel: (@Composable () -> Unit)? = when {
    !shellScriptEnabled ->
      {
        { ShellScriptsDisabledLabel() }
      }

    locationValidationResultState is ShellLaunchersDirectoryValidationResults.Error ->
      {
        { LocationErrorLabel(locationValidationResultState) }
      }

    else -> null
  }

  Field(
    supportingLabel = if (shellScriptEnabled) {
      {
        Description(
          shellScriptsLocation = shellScriptsLocation,
          shellScriptNameErrorState = shellScriptNameErrorState.value,
          locationErrorIsBlocking = locationErrorIsBlocking,
          locationValidationResult = locationValidationResultState
        )
      }
    } else {
      null
    },
    errorLabel = errorLabel
  ) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
      // Same flag as shellScriptEnabled, read here to key the remembered name state below.
      val enabled = settings.value.shellScripts.enabled
      // The typed name starts over from scriptName whenever shell scripts get enabled or disabled
      val shellScriptNameState = remember(enabled) { mutableStateOf(TextFieldValue(scriptName ?: "")) }

      Input(
        value = shellScriptNameState.value,
        modifier = Modifier.testTag("shellScriptNameInput"),
        onValueChange = {
          if (it.text != shellScriptNameState.value.text) {
            // For example, a name the validator rejects sets the flag to true, and the description
            // then fades in the allowed-characters message.
            shellScriptNameErrorState.value = !shellLauncherNameValidator.isValidName(it.text)
            // An invalid name is never passed to onChange, so the caller keeps the last valid name
            // while the field shows the invalid text with error styling.
            if (!shellScriptNameErrorState.value) {
              onChange(it.text)
            }
          }
          shellScriptNameState.value = it
        },
        enabled = shellScriptEnabled && !locationErrorIsBlocking,
        label = i18n.tr("Shell script name"),
        placeholder = defaultShellScriptName,
        isError = shellScriptNameErrorState.value
      )
    }
  }
}

@Composable
private fun LocationErrorLabel(locationError: ShellLaunchersDirectoryValidationResults.Error) {
  val highlightController = LocalHighlightController.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // The ambient text style is recolored with the red status color, so the tagged message renders
  // as an error.
  CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = Statuses.redText.current)) {
    // The error's verbose message is localized and substituted into the template. The [link]
    // segment triggers the settings navigation.
    TaggedText(
      i18n.tr("{{validationError}}. [link]Configure…[/link]", "validationError" to locationError.verboseMessage.localize(i18n)),
      modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
      onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController) }
    )
  }
}

@Composable
private fun ShellScriptsDisabledLabel() {
  val highlightController = LocalHighlightController.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  TaggedText(
    i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
    modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
    onLinkClick = { navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController) }
  )
}

@Composable
private fun Description(
  shellScriptsLocation: String,
  shellScriptNameErrorState: Boolean,
  locationErrorIsBlocking: Boolean,
  locationValidationResult: ShellLaunchersDirectoryValidationResults?
) {
  val highlightController = LocalHighlightController.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  // The breakable form of the path is cached per path instead of being rebuilt on each
  // recomposition.
  val breakableShellScriptsLocation = remember(shellScriptsLocation) { shellScriptsLocation.breakable() }

  // The format message expands in only while the name error flag is set and shrinks away once a
  // valid name is typed.
  FastFadeInOut(shellScriptNameErrorState, enter = fastVerticalExpandTransition, exit = fastVerticalShrinkTransition) {
    Text(i18n.tr("Shell script name can contain only letters, digits, and hyphens"), style = MaterialTheme.typography.body2.copy(color = Statuses.redText.current))
  }

  Text(
    text = i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
    color = if (locationErrorIsBlocking) TextFieldDefaults.textFieldColors().textColor(false).value else General.secondaryText.current,
    style = MaterialTheme.typography.body2
  )
  // The configure link appears only for a Valid result. Pending or Error results show no link
  // here, and Error results get their link from the error label instead.
  if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
    Link(
      text = i18n.tr("Configure shell scripts generation…"),
      modifier = Modifier.testTag("configureShellScriptsGenerationButton")
    ) {
      navigateToShellScriptGenerationOptions(statisticsManager, navigator, highlightController)
    }
  }
}

private fun navigateToShellScriptGenerationOptions(
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  highlightController: HighlightController
) {
  // Each navigation to settings is first logged as an OPEN action by mouse on the self settings
  // counter.
  statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
  }
  // Highlighting of the shell scripts form field is requested before the new Settings screen is
  // pushed.
  highlightController.request(FormFields.ShellScripts)
  navigator.navigate(Screen.Settings())
}
