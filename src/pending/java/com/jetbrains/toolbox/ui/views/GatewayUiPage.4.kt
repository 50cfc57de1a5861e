package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.compatibility.toImageDataResource
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.Image

/**
 * Defaults to null, so no submit function is available outside fields().
 */
private val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }


@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: ((Throwable) -> Unit)?,
    onClosePageRequest: (() -> Unit)? = null,
    additionalCancelAction: (() -> Unit)? = null,
    fakeBusyExtension: Boolean = false,
    onErrorModifierAdded: (() -> Unit)? = null,
    onInit: () -> Unit = { model.showForm() },
    onDispose: () -> Unit = { model.closeForm() },
    content: @Composable GatewayUiFormScope.() -> Unit,
) {
    val uiPageWrapper = model.pageWrapper
    // Set again on every recomposition, so the latest notifyError is the one used.
    uiPageWrapper.form.setActionErrorNotifier(notifyError)
    if (onErrorModifierAdded != null) {
        // Fields are collected only when a callback is given, and the effect restarts each time
        // the field list changes.
        val fields by uiPageWrapper.form.fields.collectAsState()
        LaunchedEffect(fields) {
            gatewayUiFormEffect(fields, onErrorModifierAdded)
        }
    }

    // recreated only when fakeBusyExtension changes
    val scope = remember(fakeBusyExtension) {

        object : GatewayUiFormScope {

            @Composable
            override fun icon(modifier: Modifier) {
                (uiPageWrapper.form.iconResource ?: uiPageWrapper.form.svgIcon?.toImageDataResource())?.let {
                    Image(
                        it.getImage(),
                        modifier = modifier.size(8.unit),
                    )
                } ?: LaunchedEffect(Unit) {
                    gatewayUiFormIcon(uiPageWrapper)
                }
            }

            @Composable
            override fun heading(modifier: Modifier) {
                val title by uiPageWrapper.form.titleFlow.collectAsState()
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.h2,
                ) {
                    Text(
                        title.localize(localI18n.current),
                        modifier
                    )
                }
            }

            @Composable
            override fun description(modifier: Modifier) {
                uiPageWrapper.form.description?.let {
                    GatewayUiFormDescription(it.localize(localI18n.current), modifier)
                }
            }

            @Composable
            override fun fields(modifier: Modifier) {
                val fields by uiPageWrapper.fields.collectAsState()
                val actions by uiPageWrapper.actions.collectAsState()
                val defaultAction by uiPageWrapper.defaultAction.collectAsState()
                // Without an explicit default action the first action is used; with no actions,
                // submitForm is null.
                val actualDefaultAction = defaultAction ?: actions.firstOrNull()
                val submitForm: (() -> Unit)? = actualDefaultAction?.let { {
                    runAction(onClosePageRequest, actualDefaultAction)
                } }
                CompositionLocalProvider(
                    LocalSubmitFunction provides submitForm,
                ) {
                    // Nothing is drawn for an empty field list.
                    if (fields.isNotEmpty()) {
                        GatewayUiFormFields(fields, modifier = modifier.onKeyEvent(submitKeyHandler(submitForm)))
                    }
                }
            }

            @Composable
            override fun actions(modifier: Modifier) {
                val isBusy by uiPageWrapper.form.isBusy().collectAsState()
                val isBusyCreatingNewEnvironment by uiPageWrapper.form.isBusyCreatingNewEnvironment().collectAsState()
                val isCancellable by uiPageWrapper.form.isCancellable().collectAsState()
                // A form busy creating a new environment counts as busy, which disables the
                // actions.
                val isBusyOrHasBusyDescendant = isBusy || isBusyCreatingNewEnvironment
                val actions by uiPageWrapper.actions.collectAsState()
                if (actions.isNotEmpty()) {
                    GatewayUiFormActions(
                        actions,
                        !isBusyOrHasBusyDescendant && !fakeBusyExtension,
                        modifier,
                        { action -> runAction(onClosePageRequest, action) },
                        isCancellable && !isBusyOrHasBusyDescendant && fakeBusyExtension,
                        if (isCancellable && isBusyOrHasBusyDescendant) {
                            {
                                additionalCancelAction?.invoke()
                                uiPageWrapper.form.cancel()
                            }
                        } else null,
                    )
                }
            }
        }
    }

    content(scope)

    // Runs onInit once when the form enters composition and onDispose once when it leaves, so by
    // default showForm and closeForm pair up once per appearance.
    DisposableEffect(Unit) {
        onInit()
        onDispose {
            onDispose()
        }
    }
}
