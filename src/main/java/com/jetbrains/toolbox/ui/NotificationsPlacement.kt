/*
 * Two positions for notifications: drawn over the content, or below it.
 */
package com.jetbrains.toolbox.ui

enum class NotificationsPlacement {
    OverContent, BelowContent
}
