package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.SecondaryText

/**
 * One subscription of the tools list; a click opens its overview page.
 */
@Composable
internal fun AvailableSubscription(subscription: SubscriptionViewState, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    LargeItem(
        title = { ItemTitle(title = subscription.name) },
        modifier = modifier,
        onClick = { navigator.navigate(Screen.Subscription(subscription.id)) },
        icon = { size -> Image(subscription.icon.uiImage, contentDescription = subscription.name, modifier = Modifier.size(size)) },
        description = { SecondaryText(subscription.description.localize(i18n)) },
    )
}
