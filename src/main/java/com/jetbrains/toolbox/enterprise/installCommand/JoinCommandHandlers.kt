/*
 * Carries out the three join commands: joining an organisation from its configuration URL, joining
 * a session hosted by the organisation server, and joining a public session from its link. Each
 * handler forwards to a single service; the organisation session handler first needs a joined
 * configuration and a signed-in organisation account, and logs and returns when either is missing.
 */
package com.jetbrains.toolbox.enterprise.installCommand

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.network.DownloadManager
import java.net.URI
import org.tinylog.kotlin.Logger

/** Offers the organisation configuration at the given URL, as a join link does. */
class JoinTbeCommandHandlerImpl(
  private val enterpriseInvitationManager: EnterpriseInvitationManager,
) : JoinTbeCommandHandler {
  /**
   * The URL is handed on as given; nothing is checked or downloaded here.
   */
  override suspend fun join(configUrl: String) {
    enterpriseInvitationManager.handleMachineConfigUrl(configUrl)
  }
}

/** Joins a session of the organisation server with the signed-in organisation account. */
class JoinCwmInTbeCommandHandlerImpl(
  private val accountManager: AccountManager,
  private val state: EnterpriseConfigManager,
  private val codeWithMeJoinService: CodeWithMeJoinService,
  private val downloadManager: DownloadManager,
) : JoinCwmInTbeCommandHandler {
  override suspend fun join(sessionId: String) {
    val serverUrl = state.config.value?.machineConfig?.tbeServerUrl ?: run {
      Logger.warn("Can't join session $sessionId: no organisation is configured")
      return
    }
    val provider = accountManager.enterprise
    val account = provider.activeAccount.value ?: run {
      Logger.warn("Can't join session $sessionId: not signed in to the organisation")
      return
    }
    // The auth header is fetched for the active account's id at the moment of the call and sent
    // along with the server URL and the session id.
    codeWithMeJoinService.joinCwme(serverUrl, provider.getAuth(account.id).header, sessionId)
  }
}

/** Joins a public session by its link. */
class JoinPublicCwmCommandHandlerImpl(
  private val codeWithMeJoinService: CodeWithMeJoinService,
) : JoinPublicCwmCommandHandler {
  override suspend fun join(joinLink: String) {
    // A malformed link makes the URI constructor throw URISyntaxException, which is not caught
    // here and reaches the caller.
    codeWithMeJoinService.join(URI(joinLink))
  }
}
