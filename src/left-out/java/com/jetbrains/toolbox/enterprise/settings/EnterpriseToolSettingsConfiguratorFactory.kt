/*
 * Builds EnterpriseToolSettingsConfigurator instances from services that the factory holds once
 * and reuses. The file system, config manager, VM-options and disabled-plugins calculators and
 * managers, required-plugins manager and restarter are injected a single time. The same instances
 * are handed to every configurator, so callers only supply the tool options for each configurator.
 * The factory has no mutable state of its own: all fields are read-only references set at
 * construction.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import okio.FileSystem

/**
 * Constructor injection keeps the wiring in one place, so a new dependency of the configurator
 * needs adding here and at every call site of this constructor, not at each creation site.
 */
class EnterpriseToolSettingsConfiguratorFactory(
    private val fileSystem: FileSystem,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    private val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val enterpriseDisabledPluginsManager: EnterpriseDisabledPluginsManager,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) {
    /**
     * Each call builds a new configurator and passes toolsOptions through unchanged, null
     * included, so what a null or empty map means is decided by the configurator.
     */
    fun createToolSettingsConfigurator(toolsOptions: Map<AppTypeAndBuild, ToolV2>?): EnterpriseToolSettingsConfigurator =
        EnterpriseToolSettingsConfigurator(
            fileSystem = fileSystem,
            enterpriseConfigManager = enterpriseConfigManager,
            toolsOptions = toolsOptions,
            enterpriseVmOptionsChangesCalculator = enterpriseVmOptionsChangesCalculator,
            enterpriseVmOptionsManager = enterpriseVmOptionsManager,
            enterpriseDisabledPluginsChangesCalculator = enterpriseDisabledPluginsChangesCalculator,
            enterpriseDisabledPluginsManager = enterpriseDisabledPluginsManager,
            enterpriseRequiredPluginsManager = enterpriseRequiredPluginsManager,
            enterpriseIntelliJToolRestarter = enterpriseIntelliJToolRestarter,
        )
}
