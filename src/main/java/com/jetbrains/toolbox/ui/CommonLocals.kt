/*
 * Declares the composition locals that a composable tree reads for shared services, scopes and
 * display flags. Locals whose default calls error throw when read with no enclosing provider,
 * while the rest fall back to a default: an empty action context, the fallback translations,
 * background effects on, wide mode off, and a window id of "Unknown". The two coroutine-scope
 * locals are static, so they suit values that are provided once and rarely replaced.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import kotlinx.coroutines.CoroutineScope

val LocalActionContext = compositionLocalOf { ActionContext.empty }

val LocalI18n = compositionLocalOf<I18n> { Gettext.fallback }
/**
 * Reading this local, or any other local with an error default, outside a provider throws
 * IllegalStateException with the given message.
 */
val LocalSnackbarManager = compositionLocalOf<SnackbarManager> { error("No Snackbar Manager provided") }
val LocalStorageManager = compositionLocalOf<StorageManager> { error("No Storage provided") }
val LocalEntityRendererHelper = compositionLocalOf<EntityRendererHelper> {
    error("No EntityRendererHelper provided")
}

val LocalShowBackgroundEffects = compositionLocalOf { true }

val LocalWideMode = compositionLocalOf { false }

val LocalSettingsManager = compositionLocalOf<SettingsManager> { error("No Settings provided") }

/**
 * With staticCompositionLocalOf, readers are not tracked, so replacing the provided scope
 * recomposes the whole providing subtree.
 */
val LocalAppCoroutineScope = staticCompositionLocalOf<CoroutineScope> { error("No app CoroutineScope provided") }
val LocalActionScope = staticCompositionLocalOf<CoroutineScope> { error("No ActionScope provided") }
val LocalWindowId = compositionLocalOf { WindowId("Unknown") }

/**
 * True where the UI is drawn inside the remote-development pages, which use their own dialog and
 * text colours.
 */
val LocalGatewayIntegration = compositionLocalOf { false }

// The names callers import for these locals
@get:JvmName("localActionContextAlias")
val localActionContext get() = LocalActionContext
@get:JvmName("localI18nAlias")
val localI18n get() = LocalI18n
@get:JvmName("localSnackbarManagerAlias")
val localSnackbarManager get() = LocalSnackbarManager
@get:JvmName("localStorageManagerAlias")
val localStorageManager get() = LocalStorageManager
@get:JvmName("localEntityRendererHelperAlias")
val localEntityRendererHelper get() = LocalEntityRendererHelper
@get:JvmName("localShowBackgroundEffectsAlias")
val localShowBackgroundEffects get() = LocalShowBackgroundEffects
@get:JvmName("localWideModeAlias")
val localWideMode get() = LocalWideMode
@get:JvmName("localSettingsManagerAlias")
val localSettingsManager get() = LocalSettingsManager
@get:JvmName("localAppCoroutineScopeAlias")
val localAppCoroutineScope get() = LocalAppCoroutineScope
@get:JvmName("localActionScopeAlias")
val localActionScope get() = LocalActionScope
@get:JvmName("localWindowIdAlias")
val localWindowId get() = LocalWindowId
@get:JvmName("localGatewayIntegrationAlias")
val localGatewayIntegration get() = LocalGatewayIntegration
