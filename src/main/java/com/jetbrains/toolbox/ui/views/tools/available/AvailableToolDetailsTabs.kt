/*
 * Enumerates two tab choices, Overview and Versions, in declaration order.
 */
package com.jetbrains.toolbox.ui.views.tools.available

enum class AvailableToolDetailsTabs {
    Overview,
    Versions
}
