/*
 * Assembles a ClientBuildInfoProviderImpl from the settings, feed download, link update and
 * account services found in the given Koin scope.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.feed.FeedDownloader
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ClientBuildInfoProviderImplFactory : Function2<Scope, ParametersHolder, ClientBuildInfoProviderImpl> {
    /**
     * Each scope.get throws a Koin exception if that type has no definition, so all four types
     * must be registered first.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ClientBuildInfoProviderImpl = ClientBuildInfoProviderImpl(
        scope.get<SettingsManager>(),
        scope.get<FeedDownloader>(),
        scope.get<LinkUpdater>(),
        scope.get<AccountManager>()
    )
}
