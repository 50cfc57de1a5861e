/*
 * Renders a subscription overview as a Compose island view. The entry point collects the view
 * model's state flow and passes each snapshot to a background effect and to a view with a title, a
 * footer button and a scrollable list of tool categories. The footer button and every tool entry
 * log a usage counter tagged with the subscription id and window name before they open a localized
 * link or navigate to an in-app tool screen. Each tool entry shares one interaction source between
 * its click handling and its trailing action icon, so hovering over or focusing the entry shows
 * that icon.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.tools.model.subscription.OverviewAccess
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry
import com.jetbrains.toolbox.platform.ui.images.EmptyUiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.localWindowId
import com.jetbrains.toolbox.ui.components.ComposableBackground
import com.jetbrains.toolbox.ui.components.BackgroundEffect
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.components.tools.ToolAction
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolCategoryViewState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun Subscription(
    viewModel: SubscriptionOverviewViewModel,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
  // The delegated read recomposes this function whenever the view model emits a new state, and the
  // same snapshot feeds both calls below.
  val subscription by viewModel.state.collectAsState()

  // Only the subscription id reaches the effect, so changes to other state fields do not rebuild
  // the background.
  SubscriptionBackgroundEffect(subscription.id)

  SubscriptionView(subscription, modifier, contentModifier)
}

@Composable
private fun SubscriptionBackgroundEffect(subscriptionId: SubscriptionId) {
  // Keyed on the id, so the background object is built once per subscription. Any id other than
  // DUL or APP makes the block return null, and the elvis below then exits without applying an
  // effect.
  val background = remember(subscriptionId) {
    val content: @Composable () -> Unit = when (subscriptionId) {
      SubscriptionId.registry.DUL -> (@Composable { DulBackground() })
      SubscriptionId.registry.APP -> (@Composable { AppBackground() })
      else -> return@remember null
    }

    // Wraps the chosen composable in a background painted on the island background colour. The
    // background is invoked lazily through content() when the effect draws it.
    ComposableBackground(CrystalPalette.General.islandBackground) { content() }
  } ?: return

  // Reached only for the DUL and APP subscriptions.
  BackgroundEffect(background)
}

@Composable
private fun SubscriptionView(
    subscription: SubscriptionOverviewViewState,
    modifier: Modifier,
    contentModifier: Modifier,
) {
  // The title icon lambda receives a modifier from the title. That modifier is chained after the
  // fixed 3-unit size, so the caller's modifier can adjust the icon without dropping the size.
  IslandView(
      viewTitle = ViewTitle(
          title = subscription.name.notr(),
          icon = { modifier ->
            Image(
                image = subscription.icon.uiImage,
                modifier = Modifier
                    .size(3.unit)
                    .then(modifier)
            )
          }
      ),
      modifier = modifier,
      contentModifier = contentModifier,
      footerContent = {
        SubscriptionViewFooter(subscription)
      },
      content = {
        SubscriptionViewContent(subscription)
      }
  )
}

@Composable
private fun SubscriptionViewFooter(subscription: SubscriptionOverviewViewState) {
  val statisticsManager = localStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val i18n = localI18n.current
  val windowId = localWindowId.current.name

  Box(
      modifier = Modifier.height(3.5.unit),
      contentAlignment = Alignment.CenterStart
  ) {
    // Keyed on every captured value, so the Button keeps the same lambda across recompositions. A
    // changed subscription, handler or window still produces a fresh lambda instead of a stale
    // capture.
    val onClick: () -> Unit = remember(statisticsManager, subscription, windowId, uriHandler, i18n) {
      {
        // Logging happens before the link opens, so the click is counted even if opening the URI
        // fails.
        statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenLink) {
          setAction(FusEnums.UIAction.OPEN)
          setGenerator(FusEnums.UIGenerator.MOUSE)
          this.subscription = subscription.id
          setWindowId(windowId)
        }

        // The link is localized at click time with the i18n instance captured above.
        uriHandler.openUri(subscription.callToAction.link.localize(i18n))
      }
    }

    Button(
        onClick = onClick,
        primary = true
    ) {
      SpacedRow(
          spacing = 0.25.unit
      ) {
        Text(
            text = subscription.callToAction.text.localize(i18n),
            modifier = Modifier.alignByBaseline()
        )

        // Wrapped so that the icon lines up with the baseline of the button text beside it.
        alignedByBaseline {
          Icon(
              key = GenericImageKeys.externalLink,
              modifier = Modifier
                  .size(2.unit),
              tint = LocalContentColor.current
          )
        }
      }
    }
  }
}

@Composable
private fun SubscriptionViewContent(subscription: SubscriptionOverviewViewState) {
  val statisticsManager = localStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val navigator = localNavigator.current
  val i18n = localI18n.current
  val windowId = localWindowId.current.name

  // The outer padding is asymmetric: 1.5 units on the start side against 2.5 on the end, top and
  // bottom.
  ScrollableColumn(
      padding = PaddingValues(start = 1.5.unit, top = 2.5.unit, end = 2.5.unit, bottom = 2.5.unit),
      contentModifier = Modifier.padding(PaddingValues(horizontal = 0.25.unit, vertical = 1.unit))
  ) {
    SpacedColumn(
        spacing = 2.unit
    ) {
      HeaderContainer {
        Text(
            subscription.description.localize(i18n)
        )
      }

      // Categories render in list order under the description. An empty list leaves only the
      // description.
      subscription.toolCategories.forEach { toolCategory ->
        ToolCategory(
            header = {
              SecondaryText(
                  toolCategory.name.localize(i18n)
              )
            }
        ) {
          FlowRow(
              horizontalArrangement = Arrangement.spacedBy(1.5.unit)
          ) {
            // The remember call sits inside the loop, so it is tied to the entry's position.
            // Because entry is one of the keys, a different entry at that position still rebuilds
            // the handler.
            toolCategory.tools.forEach { entry ->
              val onClick: () -> Unit = remember(statisticsManager, subscription, entry, windowId, navigator, uriHandler, i18n) {
                {
                  // This uses a separate counter from the footer link and adds the tool id, so
                  // tool clicks can be told apart from call-to-action clicks.
                  statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptionsOpenToolLink) {
                    setAction(FusEnums.UIAction.OPEN)
                    setGenerator(FusEnums.UIGenerator.MOUSE)
                    this.subscription = subscription.id
                    tool = entry.toolId
                    setWindowId(windowId)
                  }

                  // An InApp access navigates to the available-tool screen with a null first
                  // argument plus the access's tool id and name. An Online access opens its URL,
                  // localized at click time.
                  when (val access = entry.overviewAccess) {
                    is OverviewAccess.InApp -> {
                      navigator.navigate(Screen.NewAvailableTool(null, access.toolId, access.toolName))
                    }
                    is OverviewAccess.Online -> {
                      uriHandler.openUri(access.url.localize(i18n))
                    }
                  }
                }
              }

              ToolEntry(entry, onClick)
            }
          }
        }
      }
    }
  }
}

@Composable
private fun HeaderContainer(
   content: @Composable RowScope.() -> Unit
) {
  Row(
      modifier = Modifier.padding(horizontal = 1.unit),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
  ) {
    content()
  }
}

@Composable
private fun ToolCategory(
    header: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit
) {
  SpacedColumn(
      spacing = 1.unit
  ) {
    HeaderContainer(header)

    content()
  }
}

@Composable
private fun ToolEntry(
    entry: ToolCategoryViewState.ToolEntryViewState,
    onClick: () -> Unit,
) {
  // Remembered so that hover and focus state survive recomposition. Passing the same source to
  // clickable makes the two flags below reflect this entry's clickable area only.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val isFocused by interactionSource.collectIsFocusedAsState()
  val modifier = Modifier
      .cursor(PointerIcon.Hand)
      .clickable(
          interactionSource = interactionSource,
          indication = rememberDefaultIndication(radius = 1.unit),
          onClick = onClick
      )
      .padding(horizontal = 1.unit, vertical = 0.5.unit)

  // Each card has a fixed width of 158dp and a minimum height of 4 units. The action box later in
  // this Box is aligned TopEnd, so it overlays the right edge of the row rather than taking its
  // own column.
  Box(
      modifier = modifier
          .width(158.dp)
          .heightIn(min = 4.unit),
      contentAlignment = Alignment.TopStart
  ) {
    SpacedRow(
        spacing = 1.unit
    ) {
      // An entry without an icon gets an empty image, so the 3-unit slot stays and the names of
      // all entries line up.
      Image(
          image = entry.icon?.uiImage ?: EmptyUiImage,
          modifier = Modifier
              .padding(vertical = 0.5.unit)
              .size(3.unit)
      )

      Box(
          modifier = Modifier
              .heightIn(min = 4.unit),
          contentAlignment = Alignment.CenterStart
      ) {
        SpacedColumn(
            spacing = 0.25.unit
        ) {
          // The ReSharper for VS Code name is wrapped onto a second line
          Text(
              text = if (entry.toolId == ToolEntry.registry.reSharperVsCode) {
                // The replacement inserts a line break before every occurrence of the text. A name
                // without that text passes through unchanged.
                entry.name.replace("VS Code", "\nVS Code")
              } else {
                entry.name
              }
          )

          // The 14dp height is passed to both the platform label and the installed label, so each
          // takes one fixed line.
          ToolDescription(
              entry,
              Modifier.height(14.dp)
          )
        }
      }
    }

    Box(
        modifier = Modifier
            .height(4.unit)
            .align(Alignment.TopEnd),
        contentAlignment = Alignment.Center
    ) {
      ToolAction(entry, isHovered || isFocused)
    }
  }
}

@Composable
private fun ToolDescription(
    entry: ToolCategoryViewState.ToolEntryViewState,
    modifier: Modifier = Modifier
) {
  // Windows shows the Windows-only label and a null platform shows nothing. Any other Os value
  // throws IllegalStateException from error() during composition.
  when (entry.platform) {
    Os.Windows -> {
      WindowsToolDescription(modifier)
    }
    null -> {}
    else -> error("Platform '${entry.platform}' is not supported for display yet.")
  }

  // This is emitted after the platform label into the caller's column, so an installed Windows
  // tool shows both lines stacked. The label expands in and shrinks out vertically as isInstalled
  // changes.
  FastFadeInOut(
      visible = entry.isInstalled,
      enter = fastVerticalExpandTransition,
      exit = fastVerticalShrinkTransition
  ) {
    InstalledToolDescription(modifier)
  }
}

@Composable
private fun ToolDescriptionContainer(content: @Composable () -> Unit) {
  // Provides the tertiary text colour and the body2 text style to everything in content. Both
  // description variants share these values.
  WithContentColor(
      CrystalPalette.General.tertiaryText.current,
      LocalTextStyle provides MaterialTheme.typography.body2,
      content = content
  )
}

@Composable
private fun WindowsToolDescription(modifier: Modifier = Modifier) {
  val i18n = localI18n.current

  ToolDescriptionContainer {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(0.25.unit),
        verticalArrangement = Arrangement.Center
    ) {
      Icon(
          key = ThirdPartyImageKeys.windows,
          modifier = Modifier
              .size(2.unit),
          tint = LocalContentColor.current
      )

      // The first argument to trc is translator context and the second is the displayed text.
      Text(
          text = i18n.trc("This label marks tools which can only be installed on Windows", "Windows-only")
      )
    }
  }
}

@Composable
private fun InstalledToolDescription(
    modifier: Modifier = Modifier
) {
  val i18n = localI18n.current

  ToolDescriptionContainer {
    Text(
        text = i18n.tr("Installed"),
        modifier = modifier
    )
  }
}

@Composable
private fun ToolAction(
    entry: ToolCategoryViewState.ToolEntryViewState,
    isHovered: Boolean,
    modifier: Modifier = Modifier
) {
  // Online access gets the external-link icon, since that click leaves the app. Every other access
  // type gets the right arrow.
  val icon: ImageKey = if (entry.overviewAccess is OverviewAccess.Online) {
    GenericImageKeys.externalLink
  } else {
    GenericImageKeys.arrowRight
  }

  // Resolves to the imported overload that takes visible, modifier and icon. The isHovered value
  // passed here is already hover-or-focus from ToolEntry, so keyboard focus also reveals the icon.
  ToolAction(
      visible = isHovered,
      modifier = modifier,
      icon = icon
  )
}
