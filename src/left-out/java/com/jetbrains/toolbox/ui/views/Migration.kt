/*
 * Builds the tool-migration flow as a two-step Compose wizard: a welcome screen, then a screen
 * that runs the migration and shows its progress. Migration holds the current step index, and
 * MigrationWizard shows the matching step. Each step receives one shared WizardScope, which scales
 * vertical sizes and moves the wizard back or forward. The welcome step calls initialize() on the
 * migration manager from the composition local when it first appears. The migration step later
 * calls migrate(), and both it and MigrationStatus collect the manager's state flow. The flow ends
 * in done(), either through Skip or by stepping past the last step.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.toolbox.manager.tool.MigrationManager
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localMigrationManager
import com.jetbrains.toolbox.ui.localSnackbarManager
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.WizardButton
import com.jetbrains.toolbox.ui.components.WizardHeader
import com.jetbrains.toolbox.ui.components.WizardScope
import com.jetbrains.toolbox.ui.components.defaultWizardHorizontalPadding
import com.jetbrains.toolbox.ui.components.defaultWizardTopPadding

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer

/**
 * Crossfades between the content of steps[stepIndex]. Navigation is reported through onStepChanged
 * and onFinished rather than stored here, so the caller owns the index and must keep it within the
 * bounds of steps.
 */
@Composable
fun MigrationWizard(
  steps: List<MigrationWizardStepItem>,
  stepIndex: Int,
  onStepChanged: (Int) -> Unit,
  onFinished: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val window = LocalApplicationWindow.current
  // The scope object below is remembered once, so it reads the index through this updated state.
  // Otherwise goBack and goForward would keep using the index from the first composition.
  val currentStepIndex by rememberUpdatedState(stepIndex)
  // The scope is created without keys, so steps, onFinished and onStepChanged are captured from
  // the first composition. The window height is also read only once, at that point.
  val wizardScope = remember {

    object : WizardScope {
      // scale vertical sizes relative to a 700px high window
      private val verticalRatio = (window.window?.size?.height ?: 700) / 700f
      /**
       * With a 1050px high window the ratio is 1.5, so withVerticalRatio(40) gives 60. If no
       * window size is available, the 700 fallback makes the ratio 1.
       */
      override fun withVerticalRatio(height: Int): Float = height * verticalRatio
      override fun goBack() {
        // Clamped at 0, so going back from the first step stays on it.
        onStepChanged(maxOf(0, currentStepIndex - 1))
      }

      override fun goForward() {
        // On the last step, moving forward finishes the wizard instead of changing the index. The
        // clamp below therefore only guards the other steps.
        if (currentStepIndex == steps.lastIndex) {
          onFinished()
        }
        else {
          onStepChanged(minOf(steps.lastIndex, currentStepIndex + 1))
        }
      }
    }
  }

  Column(
    modifier = modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ViewTopSpacer(MaterialTheme.colors.background)
    // The top padding Dp is truncated to a whole number before scaling, so any fraction of a dp is
    // dropped.
    Column(
      modifier = Modifier
        .padding(top = wizardScope.withVerticalRatio(defaultWizardTopPadding.value.toInt()).dp)
        .fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Column(
        Modifier.weight(1.0F).fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The lambda renders steps[index] for the index being animated. During a transition, both
        // the outgoing and incoming steps are composed.
        Crossfade(
          targetState = stepIndex,
          animationSpec = defaultTween()
        ) { index ->
          steps[index].content(wizardScope)
        }
      }
    }
  }
}

/**
 * Shows the welcome screen and starts manager initialization. The button advances to the next
 * step.
 */
@Composable
private fun WelcomeStep(wizardScope: WizardScope) {
  val migrationManager = localMigrationManager.current
  val linkHandler = LocalUriHandler.current
  val i18n = localI18n.current

  Column(
    modifier = Modifier.padding(horizontal = 4.unit, vertical = wizardScope.withVerticalRatio(40).dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Image(
      painterResource("toolbox.svg"),
      i18n.tr("{{appName}} icon", "appName" to "Toolbox App"),
      Modifier.size(wizardScope.withVerticalRatio(152).dp)
    )
    Spacer(Modifier.height(wizardScope.withVerticalRatio(60).dp))
    WizardHeader(i18n.tr("Welcome to Toolbox App 2.0"))
    Spacer(Modifier.height(wizardScope.withVerticalRatio(24).dp))
    // Gives every text inside the list items this smaller size and line height, unless they
    // override LocalTextStyle.
    CompositionLocalProvider(LocalTextStyle provides TextStyle(fontSize = 13.sp, lineHeight = 19.sp)) {
      VerticalZebra(
        spacing = wizardScope.withVerticalRatio(16).dp,
        modifier = Modifier.padding(horizontal = 0.5.unit)
      ) {
        welcomeStepItems(i18n, linkHandler)
      }
    }
    Spacer(Modifier.weight(1f))
    // With the two steps built in Migration, this moves to index 1, the migration step.
    WizardButton(i18n.tr("Migrate tools")) {
      wizardScope.goForward()
    }
  }

  // Keyed on Unit, so initialize() runs once per time this step enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) {
    migrationManager.initialize()
  }
}

/**
 * Runs the migration and reacts to its state. On Finished it advances, which on the last step
 * finishes the wizard. On failure it shows a failure header and a footer with Try again and Skip.
 */
@Composable
private fun MigrationStep(wizardScope: WizardScope) {
  val migrationManager = localMigrationManager.current
  val snackbarManager = localSnackbarManager.current
  val i18n = localI18n.current
  // Gives migrated rows a fade starting after 1250ms and a shrink starting after 1500ms, combined
  // with + so both play.
  val migratedToolExitTransition = fadeOut(animationSpec = defaultTween(delayMillis = 1250), targetAlpha = 0.0F) + shrinkVertically(fastTween(delayMillis = 1500))
  val migrationState = migrationManager.state.collectAsState()
  // Saveable flags, so the failure header and footer survive recreation of this screen.
  val isMigrationFailed = rememberSaveable { mutableStateOf(false) }
  val isFooterVisible = rememberSaveable { mutableStateOf(false) }

  Column {
    Box(contentAlignment = Alignment.TopStart) {
      // Both headers share one Box and cross-fade on the failure flag, so only one is set visible
      // at a time.
      FastFadeInOut(visible = !isMigrationFailed.value) {
        WizardHeader(i18n.tr("Migrating Your Tools…"), Modifier.padding(horizontal = defaultWizardHorizontalPadding))
      }
      FastFadeInOut(visible = isMigrationFailed.value) {
        WizardHeader(i18n.tr("Could Not Migrate Tools"), Modifier.padding(horizontal = defaultWizardHorizontalPadding))
      }
    }

    // Fades the status line out whenever the state has no text, while the modifier still reserves
    // at least its minimum height.
    val alphaState = animateFloatAsState(if (migrationState.value.status.text == null) 0.0F else 1.0F, animationSpec = fastTween())
    MigrationStatus(Modifier
                      .requiredHeightIn(5.unit)
                      .padding(start = defaultWizardHorizontalPadding, top = wizardScope.withVerticalRatio(8).dp, end = defaultWizardHorizontalPadding)
                      .alpha(alphaState.value)
    )
    ScrollableColumn(modifier = Modifier.weight(1f)) {
      VerticalZebra(
        spacing = wizardScope.withVerticalRatio(12).dp,
        modifier = Modifier.padding(horizontal = defaultWizardHorizontalPadding)
      ) {
        migrationStepItems(migrationState, migratedToolExitTransition)
      }
    }
    FastFadeInOut(
      visible = isFooterVisible.value,
      enter = fastEnterTransition + slideInVertically(fastTween()) { it },
      exit = fastExitTransition + slideOutVertically(fastTween()) { it },
    ) {
      Row(
        modifier = Modifier.padding(vertical = wizardScope.withVerticalRatio(40).dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.Center
      ) {
        // Both buttons are enabled only while no migration run is active, that is when the step is
        // Idle or Failed.
        val buttonsAreEnabled = migrationState.value.status.step == MigrationManager.MigrationStep.Idle ||
                                migrationState.value.status.step == MigrationManager.MigrationStep.Failed

        // Clears the failure header before restarting. The footer stays visible until the state
        // effect below sees Finished.
        WizardButton(i18n.tr("Try again"), enabled = buttonsAreEnabled) {
          isMigrationFailed.value = false
          migrationManager.migrate()
        }
        Spacer(Modifier.width(2.5.unit))
        // Skipping calls done() directly, without going through the wizard's goForward.
        WizardButton(i18n.tr("Skip"), false, buttonsAreEnabled) {
          migrationManager.done()
        }
      }
    }
  }

  LaunchedEffect(Unit) {
    // start the migration shortly after the step is shown
    delay(150)
    migrationManager.migrate()
  }

  // Restarts on every new state value. A change during the 500ms delay cancels the running effect,
  // so the snackbar and goForward only happen if Finished is still the latest state when the delay
  // ends.
  LaunchedEffect(migrationState.value) {
    when {
      migrationState.value.status.step == MigrationManager.MigrationStep.Finished -> {
        isMigrationFailed.value = false
        isFooterVisible.value = false
        delay(500)
      }
      // && binds tighter than ||, so this matches Failed, or Idle with an error status. Idle
      // without an error falls through to the else branch and changes nothing.
      migrationState.value.status.step == MigrationManager.MigrationStep.Failed ||
      migrationState.value.status.step == MigrationManager.MigrationStep.Idle && migrationState.value.status.isError() -> {
        isMigrationFailed.value = true
        isFooterVisible.value = true
        return@LaunchedEffect
      }
      else -> return@LaunchedEffect
    }

    // GlobalScope lets the snackbar outlive this step, which leaves composition once the wizard
    // finishes. goForward then calls onFinished, because this is the last step.
    GlobalScope.launch { migrationStepSnackbar(snackbarManager) }
    wizardScope.goForward()
  }
}

/**
 * Collects the manager state on its own and shows the status text: in the error color when
 * isError() is true, otherwise as secondary text. A loader is added during Preprocessing.
 */
@Composable
private fun MigrationStatus(modifier: Modifier = Modifier) {
  val migrationManager = localMigrationManager.current
  val migrationState = migrationManager.state.collectAsState()

  Box(modifier, contentAlignment = Alignment.TopStart) {
    HorizontalZebra(
      spacing = 1.unit,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      migrationState.value.status.text?.let {
        when {
          migrationState.value.status.isError() -> Text(it, color = MaterialTheme.colors.error)
          else -> SecondaryText(it)
        }
      }

      // The loader can appear even when the text is null, since the two checks are independent.
      if (migrationState.value.status.step == MigrationManager.MigrationStep.Preprocessing) Loader()
    }
  }
}

/**
 * Entry point that owns the wizard's step index, starting at 0, and calls done() on the manager
 * when the last step moves forward.
 */
@Composable
fun Migration() {
  val steps = rememberSaveable {
    listOf(
      MigrationWizardStepItem { WelcomeStep(wizardScope = it) },
      MigrationWizardStepItem { MigrationStep(wizardScope = it) },
    )
  }
  val stepIndex = rememberSaveable { mutableStateOf(0) }
  val migrationManager = localMigrationManager.current
  // Keyed on the state holder, so the same lambda is reused across recompositions and writes
  // straight into the saved index.
  val onStepChanged = remember(stepIndex) {
    { newIndex: Int -> stepIndex.value = newIndex }
  }
  MigrationWizard(steps = steps,
                  stepIndex = stepIndex.value,
                  onStepChanged = onStepChanged,
                  onFinished = { migrationManager.done() }
  )
}

/**
 * Overlays the three per-tool indicators in one right-aligned Box. They are keyed on Processing,
 * Success and Failure, so at most one is set visible; any other status shows none of them.
 */
@Composable
private fun MigrationItemStatus(tool: MigrationManager.Tool, modifier: Modifier = Modifier) =
  Box(modifier, contentAlignment = Alignment.CenterEnd) {
    FadeInOut(visible = tool.status == MigrationManager.ToolMigrationStatus.Processing) {
      Loader(16.dp)
    }
    FadeInOut(visible = tool.status == MigrationManager.ToolMigrationStatus.Success) {
      Icon(MigrationStatus.Done, "")
    }
    FadeInOut(visible = tool.status == MigrationManager.ToolMigrationStatus.Failure) {
      // A null error message is passed as an empty string.
      MigrationStatus.Failure(tool.error ?: "")
    }
  }

/**
 * One row per tool: its icon, then the name and status on one line and the version below. The
 * tool's customName takes precedence over the feed item's name.
 */
@Composable
internal fun MigrationItem(tool: MigrationManager.Tool) {
  val item = tool.localFeedItem.feedItem

  Row(
    Modifier.fillMaxWidth().padding(vertical = 1.unit),
    horizontalArrangement = Arrangement.Start,
  ) {
    ImageFromDataUrl(item.icon, "", Modifier.size(6.unit))
    Spacer(Modifier.width(1.unit))
    Column(Modifier.weight(1.0f)) {
      Row(Modifier.heightIn(3.unit), verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = tool.customName ?: item.name,
          modifier = Modifier.weight(1.0f),
          style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.width(0.5.unit))
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          MigrationItemStatus(tool, Modifier.heightIn(3.unit))
        }
      }
      Row(Modifier.heightIn(3.unit), verticalAlignment = Alignment.CenterVertically) {
        SecondaryText(item.version, textStyle = MaterialTheme.typography.body2)
      }
    }
  }
}
