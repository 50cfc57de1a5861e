/*
 * Holds four composable lambdas that run in a RowScope and each draw one message icon: an update
 * image with the current default info accent, or the info, warning or error icon.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.notifications.MessageIcon
import com.jetbrains.toolbox.ui.notifications.defaultInfoMessageAccent

object `ComposableSingletons$MessageKt` {
    /**
     * This entry passes an image key and accent itself, while the other three call ready-made icon
     * composables.
     */
    internal val `lambda$467519989`: @Composable RowScope.() -> Unit = {
        MessageIcon(GenericImageKeys.update, defaultInfoMessageAccent.getCurrent())
    }
    internal val `lambda$286232760`: @Composable RowScope.() -> Unit = {
        InfoMessageIcon()
    }
    internal val `lambda$_35488578`: @Composable RowScope.() -> Unit = {
        WarningMessageIcon()
    }
    internal val `lambda$1275845458`: @Composable RowScope.() -> Unit = {
        ErrorMessageIcon()
    }
}
