/*
 * Copies administrator-forced enterprise settings into the local Toolbox settings. The provider's
 * current value is read once, and if it is null nothing is changed or logged. All changes happen
 * inside one updateSettings transform. There, each forced entry replaces one nested section
 * through data-class copies chained on a single local variable, so later entries build on earlier
 * ones. Entries that are absent or not forced leave the local values as they were.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseToolboxForcedSettingsChecker(
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider
) : EnterpriseForcedSettingsChecker {

    override suspend fun ensureForcedSettingsAreApplied() {
        val enterpriseSettings = enterpriseToolboxSettingsProvider.settings.value ?: return

        Logger.info("Starting TBE forced settings check for Toolbox")

        settingsManager.updateSettings { settings ->
            var updatedSettings = settings

            // A null entry is skipped by the safe call, and a non-forced entry keeps the user's
            // own choice.
            enterpriseSettings.updateToolboxAutomatically?.apply {
                if (forced) {
                    updatedSettings = updatedSettings.copy(
                        update = updatedSettings.update.copy(
                            installAutomatically = value
                        )
                    )
                }
            }

            enterpriseSettings.updateToolsAutomatically?.apply {
                if (forced) {
                    updatedSettings = updatedSettings.copy(
                        tools = updatedSettings.tools.copy(
                            updateAllAutomatically = value
                        )
                    )
                }
            }

            enterpriseSettings.sendAnonymousUserStatistics?.apply {
                if (forced) {
                    updatedSettings = updatedSettings.copy(
                        statistics = updatedSettings.statistics.copy(
                            enabled = value
                        )
                    )
                }
            }

            // This entry is read without a safe call; when it is forced with a null value, all
            // three header fields are set to null, clearing any local setup.
            enterpriseSettings.dynamicCustomHeadersSettings.apply {
                if (forced) {
                    updatedSettings = updatedSettings.copy(
                        advanced = updatedSettings.advanced.copy(
                            dynamicCustomHeadersGeneratorPath = value?.generatorPath,
                            dynamicCustomHeadersUnauthorizedResponseHeader = value?.unauthorizedResponseHeaderName,
                            dynamicCustomHeadersUnauthorizedResponseHeaderValue = value?.unauthorizedResponseHeaderValue,
                        )
                    )
                }
            }

            // The last expression is what updateSettings receives as the new settings.
            updatedSettings
        }

        Logger.info("Finished TBE forced settings check for Toolbox")
    }
}
