/*
 * Turns a reauthenticate link into a fresh organisation sign-in: the handler claims the link,
 * reads the joined machine configuration and opens in the browser the login URL that the
 * enterprise account provider builds from it.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import org.tinylog.kotlin.Logger

/** Handles jetbrains://toolbox/enterprise/reauthenticate: starts a new sign-in to the joined organisation in the browser. */
class EnterpriseReauthenticationProtocolHandler(
  private val accountManager: AccountManager,
  private val configManager: EnterpriseConfigManager,
  private val urlHandler: UrlHandler,
) : ProtocolHandler {
  override val impliesUiMode: Boolean get() = true

  /**
   * Only the host and the path prefix are checked, so a longer path or one followed by a query
   * matches too.
   */
  override suspend fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path.startsWith("/enterprise/reauthenticate")

  override suspend fun handle(uri: URI) {
    // With no joined organisation there is nothing to sign in against, so the link is logged and
    // dropped.
    val machineConfig = configManager.config.value?.machineConfig ?: run {
      Logger.warn("Can't sign in again: no organisation is configured")
      return
    }
    urlHandler.openUrl(accountManager.enterprise.initiateLogin(machineConfig))
  }
}
