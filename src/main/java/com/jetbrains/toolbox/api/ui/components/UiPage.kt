package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.platform.image.ImageResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A form page that a plugin shows in the program's window: a title, fields and buttons. */
open class UiPage(title: LocalizableString) {
    open val title: StateFlow<LocalizableString> = MutableStateFlow(title)
    open val fields: StateFlow<List<UiField>> = MutableStateFlow(emptyList())
    open val actionButtons: StateFlow<List<RunnableActionDescription>> = MutableStateFlow(emptyList())
    open val isBusy: StateFlow<Boolean> = MutableStateFlow(false)
    open val isCancellable: StateFlow<Boolean> = MutableStateFlow(false)
    open val isBusyCreatingNewEnvironment: StateFlow<Boolean> get() = isBusy
    /** The environment to highlight in the list beside the page, by id. */
    open val highlightElementId: StateFlow<String?> = MutableStateFlow(null)
    open val iconResource: ImageResource? = null
    open val svgIcon: SvgIcon? = null
    /** Text shown under the title, if any. */
    open val description: LocalizableString? = null

    /** Where the page reports the failures of its actions. */
    open fun setActionErrorNotifier(notifier: ((Throwable) -> Unit)?) {}
    open fun beforeShow() {}
    open fun afterHide() {}
    /** Stops what the page has started. */
    open fun cancel() {}
}
