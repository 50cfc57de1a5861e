package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A plugin's form page ([UiPage]) as the provider screens show it.
 */
class GatewayUiPageViewModel(page: UiPage, i18n: I18n) {
    val pageWrapper: UiPageWrapper = UiPageWrapper(page, i18n)

    /** The page is about to show. */
    fun showForm() = pageWrapper.form.beforeShow()

    /** The page left the screen. */
    fun closeForm() = pageWrapper.form.afterHide()

    /**
     * The page's title, fields and buttons; the buttons as [ActionModel]s. No button is the default one
     * unless set, so the first button answers Enter.
     */
    class UiPageWrapper(val form: UiPage, i18n: I18n) {
        val title: StateFlow<LocalizableString> get() = form.title
        val fields: StateFlow<List<UiField>> get() = form.fields
        val actions: StateFlow<List<ActionModel>> =
            form.actionButtons.mapState { buttons -> buttons.map { ActionModel.fromActionDescription(it, i18n) } }
        val defaultAction: StateFlow<ActionModel?> = MutableStateFlow(null)
    }
}
