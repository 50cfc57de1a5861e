/*
 * Compose building blocks for inline notification messages. The info, warning, error and progress
 * variants wrap the shared Message component with a fixed icon, accent border and default fill,
 * and the two Dynamic variants put an animated show/hide around them. PluginUpdateAvailable shows
 * an update prompt for a plugin and cross-fades its text and button into a progress loader while
 * an action runs. MessageTextAndActions lays out a text and its actions with a subcomposed layout
 * that puts the actions on the right when both fit on one line, and below the text otherwise.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.notifications.Message
import com.jetbrains.toolbox.ui.notifications.MessageBackground
import com.jetbrains.toolbox.ui.notifications.MessageIcon
import com.jetbrains.toolbox.ui.notifications.actionsHorizontalInterval
import com.jetbrains.toolbox.ui.notifications.actionsVerticalInterval
import com.jetbrains.toolbox.ui.notifications.defaultErrorMessageAccent
import com.jetbrains.toolbox.ui.notifications.defaultInfoMessageAccent
import com.jetbrains.toolbox.ui.notifications.defaultMessagePaddings
import com.jetbrains.toolbox.ui.notifications.defaultWarningMessageAccent
import com.jetbrains.toolbox.ui.notifications.messageTextVerticalInterval
import com.jetbrains.toolbox.ui.views.DynamicUpdatePluginButton
import com.jetbrains.toolbox.viewmodel.InstalledPluginViewState
import kotlin.math.max
import com.jetbrains.toolbox.ui.components.Loader
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun PluginUpdateAvailable(plugin: InstalledPluginViewState?, onUpdateRequest: () -> Unit) {
  val i18n = localI18n.current
  // The message appears only when the plugin has a pending update, so a null plugin hides the
  // whole block.
  MessageAnimatedVisibility(visible = plugin?.update != null) {
    Message(
      icon = { InfoMessageIcon() },
      paddingValues = PaddingValues(1.5.unit, 1.unit),
      borderColor = defaultInfoMessageAccent.current,
      backgroundKind = MessageBackground.DefaultFill,
    ) {
      // Whether action progress exists picks which of the two faded children is visible; the two
      // FastFadeInOut calls use opposite flags, so exactly one is shown.
      val actionProgress = plugin?.actionProgress
      val displayProgress = actionProgress != null
      // The Box stacks both children at the same spot, so the text row and the loader overlap
      // while they cross-fade; heightIn gives a minimum height whichever child is shown.
      Box(
        Modifier.heightIn(min = 3.unit).alignByBaseline().fillMaxWidth(),
        contentAlignment = Alignment.CenterStart
      ) {
        FastFadeInOut(!displayProgress) {
          Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
          ) {
            // If the translation comes back empty, the English literal is shown instead of a blank
            // label.
            Text(i18n.tr("Update available").ifEmpty { "Update available" }, Modifier.alignByBaseline())

            // The button is added only for a non-null plugin; plugin is a stable parameter, so it
            // is smart-cast to non-null inside the let.
            plugin?.let {
              alignedByBaseline {
                DynamicUpdatePluginButton(
                  plugin,
                  onClick = onUpdateRequest
                )
              }
            }
          }
        }

        FastFadeInOut(displayProgress) {
          actionProgress?.let {
            // collectAsState subscribes to both flows, so the loader's progress and title
            // recompose whenever the running action reports a change.
            val currentProgress by actionProgress.value.collectAsState()
            val action by actionProgress.state.collectAsState()

            Loader(progress = currentProgress) {
              // A missing action or title gives an empty label rather than failing.
              Text(action?.title?.localize(i18n).orEmpty())
            }
          }
        }
      }
    }
  }
}

@Composable
fun InfoMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = defaultMessagePaddings, content: @Composable RowScope.() -> Unit) {
  Message(
    icon = { InfoMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = defaultInfoMessageAccent.current,
    backgroundKind = MessageBackground.DefaultFill,
    content = content,
  )
}

@Composable
fun DynamicInfoMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = defaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  MessageAnimatedVisibility(visible) {
    InfoMessage(modifier, paddingValues, content)
  }
}

@Composable
fun WarningMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = defaultMessagePaddings, content: @Composable RowScope.() -> Unit) {
  Message(
    icon = { WarningMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = defaultWarningMessageAccent.current,
    backgroundKind = MessageBackground.DefaultFill,
    content = content,
  )
}

@Composable
fun DynamicWarningMessage(
  visible: Boolean,
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = defaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  MessageAnimatedVisibility(visible) {
    WarningMessage(modifier, paddingValues, content)
  }
}

@Composable
fun ErrorMessage(modifier: Modifier = Modifier, paddingValues: PaddingValues = defaultMessagePaddings, content: @Composable RowScope.() -> Unit) {
  Message(
    icon = { ErrorMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = defaultErrorMessageAccent.current,
    backgroundKind = MessageBackground.DefaultFill,
    content = content,
  )
}

@Composable
fun ProgressMessage(
  modifier: Modifier = Modifier,
  paddingValues: PaddingValues = defaultMessagePaddings,
  content: @Composable RowScope.() -> Unit
) {
  // There is no icon or accent color here; the animatedBorder modifier draws the border, moving
  // along the rounded island corners over 2000 ms.
  Message(
    icon = null,
    modifier = modifier.animatedBorder(cornerRadius = islandCornerRadius, traverseDurationMillis = 2000),
    paddingValues = paddingValues,
    backgroundKind = MessageBackground.DefaultFill,
    content = content,
  )
}

@Composable
fun MessageTextAndActions(message: String, modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
  Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
    // The order matters: the layout below reads the text as child 0 and the actions as child 1.
    CustomFlowRowWithSubcomposition {
      Text(message)
      HorizontalActionsList(actions = actions)
    }
  }
}

/*
Places the actions to the right of the text when both fit in one line,
otherwise places them below the text.
 */
@Composable
private fun CustomFlowRowWithSubcomposition(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // Each child is measured against the full incoming constraints. The layout then checks whether
  // the text, the spacing and the actions fit side by side within maxWidth. For example, with
  // maxWidth 400, text 250, spacing 8 and actions 120, the total is 378, so everything goes on one
  // row and the actions sit at x = 280. With text 300, the total is 428, so the actions drop below
  // the text.
  SubcomposeLayout(modifier) { constraints: Constraints ->
    val horizontalSpacingValue = actionsHorizontalInterval.roundToPx()
    val verticalSpacingValue = messageTextVerticalInterval.roundToPx()
    val layoutWidth = constraints.maxWidth
    // The key is Unit because this layout subcomposes only one slot.
    val measurables = subcompose(Unit, content)
    val placeables = measurables.map { measurable ->
      measurable.measure(constraints)
    }
    val messagePlaceable = placeables[0]
    val actionsPlaceable = placeables[1]
    // This is the width that one row would need, including the horizontal gap between the text and
    // the actions.
    val size = messagePlaceable.width + horizontalSpacingValue + actionsPlaceable.width

    if (size > layoutWidth) {
      // In stacked mode the height is the text height plus the vertical gap plus the actions
      // height, and both children start at the left edge.
      layout(layoutWidth, messagePlaceable.height + verticalSpacingValue + actionsPlaceable.height) {
        messagePlaceable.placeRelative(0, 0)
        actionsPlaceable.placeRelative(0, verticalSpacingValue + messagePlaceable.height)
      }
    }
    else {
      // In one-row mode the height is the taller of the two children. The actions are
      // right-aligned by placing them at layoutWidth minus their own width.
      layout(layoutWidth, max(messagePlaceable.height, actionsPlaceable.height)) {
        messagePlaceable.placeRelative(0, 0)
        actionsPlaceable.placeRelative(layoutWidth - actionsPlaceable.width, 0)
      }
    }
  }
}

@Composable
fun HorizontalActionsList(modifier: Modifier = Modifier, actions: @Composable RowScope.() -> Unit) {
  // FlowRow wraps the actions onto new lines when they exceed the width, with horizontal and
  // vertical spacing between items.
  FlowRow(
    modifier,
    horizontalArrangement = Arrangement.spacedBy(actionsHorizontalInterval),
    verticalArrangement = Arrangement.spacedBy(actionsVerticalInterval),
    content = actions,
  )
}


@Composable
private fun MessageAnimatedVisibility(
  visible: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
  // This couples the fade with vertical expand and shrink transitions, so surrounding content
  // slides rather than jumps when a message appears or disappears.
  FadeInOut(
    visible = visible,
    modifier = modifier,
    enter = defaultVerticalExpandTransition,
    exit = defaultVerticalShrinkTransition,
    content = content,
  )
}


@Composable
private fun InfoMessageIcon() {
  // The info icon uses the connectionActive image, tinted with the info accent so that it matches
  // the info border color.
  MessageIcon(GenericImageKeys.connectionActive, tint = defaultInfoMessageAccent.current)
}

@Composable
fun WarningMessageIcon() {
  MessageIcon(GenericImageKeys.warning, tint = defaultWarningMessageAccent.current)
}

@Composable
fun ErrorMessageIcon() {
  MessageIcon(GenericImageKeys.error, tint = defaultErrorMessageAccent.current)
}
