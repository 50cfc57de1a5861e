/*
 * Declares what a plugin may ask of the program's window: showing it, showing and hiding pages,
 * popups and snackbars; the interface keeps no state. Three blocking calls are deprecated, and
 * every other call is a suspend function; choices come back as a Boolean and text input as a
 * String?.
 */
package com.jetbrains.toolbox.api.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage

/** The program's window, pages, dialogs and snackbars, as offered to a plugin. */
interface ToolboxUi {
    /**
     * Each deprecated call pairs with the suspend function right after it, which takes the same
     * arguments.
     */
    @Deprecated("Use showWindowSuspending")
    fun showWindow()
    suspend fun showWindowSuspending()

    @Deprecated("Use showUiPageSuspending")
    fun showUiPage(page: UiPage)
    suspend fun showUiPageSuspending(page: UiPage)

    @Deprecated("Use hideUiPageSuspending")
    fun hideUiPage(page: UiPage)
    suspend fun hideUiPageSuspending(page: UiPage)

    suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString? = null)
    /**
     * Same popup with a rich body of DescriptionTree pieces in place of one text.
     */
    suspend fun showInfoPopup(header: LocalizableString, body: List<DescriptionTree>, okText: LocalizableString? = null)
    suspend fun showErrorInfoPopup(error: Throwable)
    suspend fun showYesNoPopup(
        header: LocalizableString,
        text: LocalizableString,
        yesText: LocalizableString? = null,
        noText: LocalizableString? = null,
    ): Boolean
    suspend fun showOkCancelPopup(
        header: LocalizableString,
        text: LocalizableString,
        okText: LocalizableString? = null,
        cancelText: LocalizableString? = null,
    ): Boolean
    /**
     * The two overloads differ only in whether initialText is a LocalizableString or a plain
     * String.
     */
    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: LocalizableString?,
        textType: TextType,
        okText: LocalizableString? = null,
        cancelText: LocalizableString? = null,
    ): String?
    suspend fun showTextInputPopup(
        header: LocalizableString,
        text: LocalizableString,
        initialText: String?,
        textType: TextType,
        okText: LocalizableString? = null,
        cancelText: LocalizableString? = null,
    ): String?
    /** Shows a snackbar; true when the user chose its action. */
    suspend fun showSnackbar(id: String, header: LocalizableString, text: LocalizableString, actionLabel: LocalizableString? = null): Boolean
}
