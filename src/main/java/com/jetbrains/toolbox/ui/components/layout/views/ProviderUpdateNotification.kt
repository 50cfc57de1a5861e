package com.jetbrains.toolbox.ui.components.layout.views

/**
 * Represents the type of visual notification displayed for provider updates.
 *
 * @property IconBadge Shows a badge on the provider's icon.
 * @property InlineIcon Shows an icon inline with the provider information.
 */
internal enum class ProviderUpdateNotification {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values and comparisons.
     */
    IconBadge,
    InlineIcon,
}
