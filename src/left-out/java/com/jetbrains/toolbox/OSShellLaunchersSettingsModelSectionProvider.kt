/*
 * Fills the shell scripts section of a tool's settings model from the links folder setting and
 * from both names the resolver gives. Applying the section changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(
	private val selfSettings : SettingsManagerImpl,
	private val resolver       : OSShellLaunchersScriptNameResolver
) : SettingsModelSectionProvider {

	override fun generateModelSettingsSection(item : LocalFeedItem, model : ToolSettingsModel) {
		model.shellScripts =  run {
			val overridingShellLinksFolder = selfSettings.shellLinksFolderOrDefault
			ShellScriptsModel(
				item.isInstalled && item.feedItem.intelliJPlatform != null,
				overridingShellLinksFolder != null,
				overridingShellLinksFolder,
				resolver.resolveDefaultItemPath(item),
				resolver.resolveItemPath(item)
			)
		}
	}

	/**
	 * Intentionally a no-op.
	 */
	override suspend fun applyModelSettingsSection(item : LocalFeedItem, model : ToolSettingsModel) = Unit
}
