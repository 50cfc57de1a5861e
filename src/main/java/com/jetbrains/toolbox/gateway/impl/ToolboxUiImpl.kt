/*
 * Adapts the plugin-facing ToolboxUi calls onto the host's window manager, global UI state, dialog
 * manager and snackbar manager. Page show and hide calls become UIEvents tagged with this plugin's
 * id. Popups go to DialogManager with default button labels and the provider name's current value.
 * Snackbar calls localize their strings and namespace the id. The overriding blocking variants
 * wrap the same work in runBlocking on a kernel context derived from pluginScope, while the
 * suspending variants run directly in the caller's coroutine.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.InputType
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

public class ToolboxUiImpl(
  private val pluginId: PluginId,
  private val providerName: StateFlow<String>,
  private val uiGlobalState: UIGlobalState,
  private val windowManager: WindowManager,
  private val snackbarManager: SnackbarManager,
  private val dialogManager: DialogManager,
  private val pluginScope: CoroutineScope,
  private val i18n: I18n,
) : ToolboxUi {
  /**
   * runBlocking blocks the calling thread until the window is shown, and the work runs in the
   * kernel context built from pluginScope rather than the caller's context.
   */
  @Suppress("OVERRIDE_DEPRECATION")
  override fun showWindow(): Unit = runBlocking {
    withContext(pluginScope.coroutineContext.kernelCoroutineContext()) { windowManager.showWindow() }
  }

  /**
   * No context switch: this runs in whatever coroutine context the caller supplies.
   */
  override suspend fun showWindowSuspending(): Unit = windowManager.showWindow()

  @Suppress("OVERRIDE_DEPRECATION")
  override fun showUiPage(page: UiPage): Unit = runBlocking {
    // The event carries pluginId so the global UI state can tell which plugin owns the page being
    // shown.
    withContext(pluginScope.coroutineContext.kernelCoroutineContext()) {
      uiGlobalState.processEvent(UIEvent.GatewayShowPage(pluginId, page))
    }
  }

  override suspend fun showUiPageSuspending(page: UiPage): Unit =
    uiGlobalState.processEvent(UIEvent.GatewayShowPage(pluginId, page))

  @Suppress("OVERRIDE_DEPRECATION")
  override fun hideUiPage(page: UiPage): Unit = runBlocking {
    // Same blocking pattern as showUiPage, emitting the hide event for this plugin's page.
    withContext(pluginScope.coroutineContext.kernelCoroutineContext()) {
      uiGlobalState.processEvent(UIEvent.GatewayHidePage(pluginId, page))
    }
  }

  override suspend fun hideUiPageSuspending(page: UiPage): Unit =
    uiGlobalState.processEvent(UIEvent.GatewayHidePage(pluginId, page))

  /**
   * The single text becomes a one-element DescriptionTree list, and a null okText falls back to a
   * localizable "OK". providerName is read as a snapshot at call time, so later changes don't
   * reach an open dialog.
   */
  override suspend fun showInfoPopup(header: LocalizableString, text: LocalizableString, okText: LocalizableString?) {
    dialogManager.showAlertDialog(
      AlertLevel.INFO,
      header,
      listOf(DescriptionTree.Text(text)),
      okText ?: trl("OK"),
      providerName.value,
    )
  }

  override suspend fun showInfoPopup(
    header: LocalizableString,
    body: List<DescriptionTree>,
    okText: LocalizableString?,
  ) {
    dialogManager.showAlertDialog(AlertLevel.INFO, header, body, okText ?: trl("OK"), providerName.value)
  }

  /**
   * Passes the provider name, an "OK" label and the throwable to the dialog manager; no header is
   * supplied here.
   */
  override suspend fun showErrorInfoPopup(error: Throwable) {
    dialogManager.showGatewayErrorDialog(providerName.value, null, trl("OK"), error)
  }

  /**
   * Returns the dialog's Boolean directly. If yesText and noText are null, the buttons read "Yes"
   * and "No".
   */
  override suspend fun showYesNoPopup(
    header: LocalizableString,
    text: LocalizableString,
    yesText: LocalizableString?,
    noText: LocalizableString?,
  ): Boolean =
    dialogManager.showConfirmationDialog(
      header,
      listOf(DescriptionTree.Text(text)),
      yesText ?: trl("Yes"),
      noText ?: trl("No"),
      providerName.value,
    )

  /**
   * Same confirmation dialog as showYesNoPopup, only with "OK" and "Cancel" as the default labels.
   */
  override suspend fun showOkCancelPopup(
    header: LocalizableString,
    text: LocalizableString,
    okText: LocalizableString?,
    cancelText: LocalizableString?,
  ): Boolean =
    dialogManager.showConfirmationDialog(
      header,
      listOf(DescriptionTree.Text(text)),
      okText ?: trl("OK"),
      cancelText ?: trl("Cancel"),
      providerName.value,
    )

  /**
   * initialText is localized to a plain String before the call, while header and text stay
   * localizable. The when expression must cover every TextType to compile.
   */
  override suspend fun showTextInputPopup(
    header: LocalizableString,
    text: LocalizableString,
    initialText: LocalizableString?,
    textType: TextType,
    okText: LocalizableString?,
    cancelText: LocalizableString?,
  ): String? = dialogManager.showInputDialog(
    header,
    listOf(DescriptionTree.Text(text)),
    when (textType) {
      TextType.General -> InputType.GENERAL
      TextType.Integer -> InputType.INTEGER
      TextType.Float -> InputType.FLOAT
      TextType.Password -> InputType.PASSWORD
    },
    initialText?.localize(i18n),
    okText ?: trl("OK"),
    cancelText ?: trl("Cancel"),
    providerName.value,
  )

  /**
   * The String overload passes initialText through unchanged, without localizing it.
   */
  override suspend fun showTextInputPopup(
    header: LocalizableString,
    text: LocalizableString,
    initialText: String?,
    textType: TextType,
    okText: LocalizableString?,
    cancelText: LocalizableString?,
  ): String? = dialogManager.showInputDialog(
    header,
    listOf(DescriptionTree.Text(text)),
    when (textType) {
      TextType.General -> InputType.GENERAL
      TextType.Integer -> InputType.INTEGER
      TextType.Float -> InputType.FLOAT
      TextType.Password -> InputType.PASSWORD
    },
    initialText,
    okText ?: trl("OK"),
    cancelText ?: trl("Cancel"),
    providerName.value,
  )

  override suspend fun showSnackbar(
    id: String,
    header: LocalizableString,
    text: LocalizableString,
    actionLabel: LocalizableString?,
  ): Boolean {
    // All strings are localized here. A missing action label becomes the literal "Close". The id
    // is prefixed with the pluginId's string form plus a dash, so two plugins using the same id
    // get different snackbar ids.
    val result = snackbarManager.showSnackbar(
      SnackbarInfo(
        header.localize(i18n),
        text.localize(i18n),
        actionLabel?.localize(i18n) ?: "Close",
        id = "$pluginId-$id",
      )
    )
    // Either action counts as true; any other SnackbarResult gives false.
    return result == SnackbarResult.PrimaryAction || result == SnackbarResult.SecondaryAction
  }
}
