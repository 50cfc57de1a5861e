@file:JvmName("SnackbarManagerImplKt")

package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory

/**
 * The category id "snackbar" is fixed, and only its display name is translated.
 */
val SnackbarCategory = NotificationCategory("snackbar", "Snackbar".trl())
