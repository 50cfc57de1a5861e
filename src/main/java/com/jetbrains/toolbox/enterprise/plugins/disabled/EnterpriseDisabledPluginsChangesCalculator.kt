/*
 * Works out which plugin ids should end up disabled in one tool instance's IDE, given the
 * enterprise enable and disable settings, optional plugin rules and the plugins actually
 * installed. calculateChanges reads the IDE's current disabled ids through the first matching
 * ToolDisabledPluginsManager. It computes enable updates first, then disable updates, either from
 * the flat disabled list or, when rules are given and the installed plugins report apiVersion 2 or
 * higher, from compiled rules. Settings already persisted for the channel, read through
 * EnterpriseChannelExtensionModifier, let unforced entries that were applied before be skipped.
 * Updates are split into immediate and postponable lists and returned together with the settings
 * the caller should persist.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.enterprise.rest.Origin
import com.jetbrains.toolbox.enterprise.rest.PluginRule
import com.jetbrains.toolbox.enterprise.rest.PluginRuleAction
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state of its own; each call reads the persisted enterprise state for the
 * channel again through enterpriseChannelExtensionModifier.
 */
@VisibleForTesting
public class EnterpriseDisabledPluginsChangesCalculator(
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) {

  /**
   * This map and its reverse below are read only by getVendorAndAliases, so a vendor rule keyed by
   * either spelling of the same vendor still matches.
   */
  private val vendorToOrgMapping = mapOf(
    "JetBrains" to "JetBrains s.r.o."
  )
  private val orgToVendorMapping = mapOf(
    "JetBrains s.r.o." to "JetBrains"
  )

  /**
   * On MissingDisabledPluginsFile the two persist lists are the ones already stored for the
   * channel, handed back unchanged.
   */
  public data class DisabledChangesCalculatedResult(
    val result: Result,
    val disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
    val enabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
  )

  /**
   * immediate entries set doesRequireImmediateUpdate; postponable ones can wait.
   */
  private data class PostponableAndImmediatePluginUpdates(
    val postponable: List<EnterpriseSettingWithPluginInfo> = emptyList(),
    val immediate: List<EnterpriseSettingWithPluginInfo> = emptyList(),
  )

  public sealed class Result {

    // Returned when reading the IDE's disabled plugin ids throws.
    public data object MissingDisabledPluginsFile : Result()
    public data object NoChanges : Result()

    // disabledPlugins is the full target set of disabled ids, not only the ones that differ.
    public data class Changes(
      val disabledPlugins: List<String>,
      val immediateDisableChanges: List<EnterpriseSettingWithPluginInfo>,
      val postponableDisableChanges: List<EnterpriseSettingWithPluginInfo>,
      val immediateEnableChanges: List<EnterpriseSettingWithPluginInfo>,
      val postponableEnableChanges: List<EnterpriseSettingWithPluginInfo>,
    ) : Result() {

      val enterpriseDisabledPlugins get(): List<EnterpriseSettingWithPluginInfo> =
        immediateDisableChanges + postponableDisableChanges

      val enterpriseNotDisabledPlugins get(): List<EnterpriseSettingWithPluginInfo> =
        immediateEnableChanges + postponableEnableChanges

      val doesRequireImmediateUpdate get() =
        immediateEnableChanges.isNotEmpty() || immediateDisableChanges.isNotEmpty()
    }
  }


  public suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseDisabledPlugins: DisabledPluginOptionsV2,
    enterpriseEnabledPlugins: EnabledPluginOptionsV2,
    installedPlugins: LoadedPlugins,
    pluginRules: List<PluginRule>?
  ): DisabledChangesCalculatedResult {
    val channel = toolInstance.channel
    // Returns early only when every input is empty; an empty pluginRules list counts the same as
    // null here.
    if (enterpriseDisabledPlugins.disabled.isEmpty() && enterpriseDisabledPlugins.notDisabled.isEmpty() && pluginRules.isNullOrEmpty() && enterpriseEnabledPlugins.autoInstalled.isEmpty()) {
      return DisabledChangesCalculatedResult(Result.NoChanges, emptyList(), emptyList())
    }

    Logger.info("Filtering out TBE disabled plugins to apply to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

    // If no manager matches, or it returns null, the set is empty, so nothing counts as already
    // disabled; any Throwable ends the calculation instead.
    val actualIdeDisabledPluginIds: Set<String> = try {
      toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) }?.getDisabledPluginsIds(toolInstance)?.map { it.id }
        ?.toSet().orEmpty()
    } catch (e: Throwable) {
      Logger.error(e, "Can't calculate disabled plugins changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
      return DisabledChangesCalculatedResult(
        Result.MissingDisabledPluginsFile,
        enterpriseChannelExtensionModifier.enterprise(channel)?.enterpriseDisabledPlugins.orEmpty(),
        enterpriseChannelExtensionModifier.enterprise(channel)?.enterpriseNotDisabledPlugins.orEmpty()
      )
    }


    // Enable updates are computed first because their ids are removed from the IDE's disabled set
    // before disables are filtered. For example, if b is disabled in the IDE, is being enabled,
    // and is also on the disabled list, b is not treated as already disabled, so it stays a
    // disable change.
    val toEnableUpdates =
      getPluginsToEnable(
        channel,
        enterpriseDisabledPlugins.notDisabled,
        enterpriseEnabledPlugins.autoInstalled.map { it.enterpriseSetting },
        installedPlugins,
        actualIdeDisabledPluginIds
      )
    val postponableEnableChanges = toEnableUpdates.postponable
    val immediateEnableChanges = toEnableUpdates.immediate
    // The legacy path runs when pluginRules is null or installedPlugins is not Known with
    // apiVersion of at least 2, since an unknown state counts as 0. In this path the persist list
    // is the full disabled list, not only the changes.
    val (disabledUpdates, disabledPluginsToPersist) = if (pluginRules == null || ((installedPlugins as? LoadedPlugins.Known)?.apiVersion ?: 0L) < 2L) {
      val disabledEnterpriseSettingsWithPluginInfo = enterpriseDisabledPlugins.disabled.map { it.toEnterpriseSettingWithPluginInfo() }
      val toDisable: PostponableAndImmediatePluginUpdates = getPluginsToDisable(channel, disabledEnterpriseSettingsWithPluginInfo, installedPlugins)
      PostponableAndImmediatePluginUpdates(
        filterMissingPluginsToDisable(
          toDisable.postponable,
          actualIdeDisabledPluginIds = actualIdeDisabledPluginIds - toId(immediateEnableChanges) - toId(postponableEnableChanges)
        ),
        filterMissingPluginsToDisable(
          toDisable.immediate,
          actualIdeDisabledPluginIds = actualIdeDisabledPluginIds - toId(immediateEnableChanges) - toId(postponableEnableChanges)
        )
      ) to disabledEnterpriseSettingsWithPluginInfo
    } else {
      // Previously persisted disables that have a version become LoadedPluginInfo keyed by id;
      // entries without a version are dropped, and the non-null assertion relies on that filter.
      val alreadyDisabledByTbePlugins = enterpriseChannelExtensionModifier.enterprise(channel)?.enterpriseDisabledPlugins.orEmpty().filter { it.pluginVersion != null }
        .map { LoadedPluginInfo(it.pluginId, it.pluginVersion!!, it.vendor, it.origin, it.channel) }
        .associateBy { it.pluginId }
      // installedPlugins falls back to an empty map when mapOrDefault yields its default, and then
      // no rule can match anything.
      processDisabledRules(
        pluginRules,
        installedPlugins.mapOrDefault(default = emptyMap()) { it }!!,
        alreadyDisabledByTbePlugins,
        actualIdeDisabledPluginIds - toId(immediateEnableChanges) - toId(postponableEnableChanges)
      )
    }
    val postponableDisableChanges = disabledUpdates.postponable
    val immediateDisableChanges = disabledUpdates.immediate

    // Worked example: IDE {a,b}, enabling {b}, disabling {c} gives {a,c}. Disables are added last,
    // so a plugin in both lists ends up disabled.
    val allDisabledPlugins = actualIdeDisabledPluginIds -
      toId(immediateEnableChanges) - toId(postponableEnableChanges) +
      toId(immediateDisableChanges) + toId(postponableDisableChanges)

    // This is a set comparison, so enabling a plugin that the IDE does not have disabled yields
    // NoChanges.
    val result = if (allDisabledPlugins != actualIdeDisabledPluginIds) {
      Result.Changes(
        allDisabledPlugins.toList(),
        immediateDisableChanges,
        postponableDisableChanges,
        immediateEnableChanges,
        postponableEnableChanges
      )
    }
    else {
      Result.NoChanges
    }

    // The enable list to persist is the whole notDisabled setting, whatever the result.
    return DisabledChangesCalculatedResult(result, disabledPluginsToPersist, enterpriseDisabledPlugins.notDisabled.map { it.toEnterpriseSettingWithPluginInfo() })
  }

  /**
   * Every rule-based disable is immediate and the postponable list is always empty. Previously
   * persisted plugins that still match are kept in the persist list but are not reported again as
   * changes.
   */
  private fun processDisabledRules(
    disabledRules: List<PluginRule>,
    installedPlugins: Map<PluginId, LoadedPluginInfo>,
    previouslyInstalledPlugins: Map<PluginId, LoadedPluginInfo>,
    actualIdeDisabledPluginIds: Set<String>,
  ): Pair<PostponableAndImmediatePluginUpdates, List<EnterpriseSettingWithPluginInfo>> {
    val parsedDisabledRules = CompiledPluginRules.from(disabledRules)

    // Passes false so previous entries stay matched even though the IDE already has them disabled;
    // otherwise they would drop out of the persist list.
    val previouslyInstalledPluginsThatStillMatch = filterMatchingPlugins(actualIdeDisabledPluginIds, parsedDisabledRules, previouslyInstalledPlugins,false)

    val pluginsToDisable = without(
      filterMatchingPlugins(actualIdeDisabledPluginIds, parsedDisabledRules, installedPlugins),
      previouslyInstalledPluginsThatStillMatch
    )
    // distinctBy keeps the first entry per pluginId, so a new disable entry wins over an older
    // persisted one.
    return PostponableAndImmediatePluginUpdates(emptyList(), pluginsToDisable) to
      (pluginsToDisable + previouslyInstalledPluginsThatStillMatch).distinctBy(EnterpriseSettingWithPluginInfo::pluginId)
  }

  /**
   * Keeps only entries whose id is not already in the given disabled set.
   */
  private fun filterMissingPluginsToDisable(toDisable: List<EnterpriseSettingWithPluginInfo>, actualIdeDisabledPluginIds: Set<String>) =
    toDisable.filter { actualIdeDisabledPluginIds.contains(it.pluginId.id).not() }

  /**
   * Returns string ids, the form the IDE's disabled set uses.
   */
  private fun toId(plugins: List<EnterpriseSettingWithPluginInfo>) = plugins.map { it.pluginId.id }.toSet()

  private fun getPluginsToEnable(
    channel: Channel,
    notDisabledPlugins: List<EnterpriseSetting>,
    requiredPlugins: List<EnterpriseSetting>,
    installedPlugins: LoadedPlugins,
    actualIdeDisabledPluginIds: Set<String>,
  ): PostponableAndImmediatePluginUpdates {

    val previousTbeNotDisabledPlugins = enterpriseChannelExtensionModifier.enterprise(channel)?.enterpriseNotDisabledPlugins.orEmpty()
      .map { it.toEnterpriseSetting() }.toSet()

    // Drops unforced entries that equal one persisted earlier, and entries for which
    // alreadyEnabled holds; when mapOrDefault falls back to false, none are dropped for that
    // reason.
    val notPreviouslyForced = notDisabledPlugins.filterNot {
      // to avoid processing plugins that were already processed and force wasn't used
      it.forced.not() && previousTbeNotDisabledPlugins.contains(it)
    }.filterNot { alreadyEnabled(installedPlugins, it) }

    // plugins currently disabled in the IDE have to be enabled immediately
    val (currentlyDisabled, notDisabled) = notPreviouslyForced.partition { plugin ->
      actualIdeDisabledPluginIds.contains(plugin.value)
    }

    // Forced auto-installed settings are always immediate and unforced ones are ignored. These are
    // not checked against earlier persisted entries or installed plugins.
    return PostponableAndImmediatePluginUpdates(
      postponable = notDisabled.map { it.toEnterpriseSettingWithPluginInfo() },
      immediate = (currentlyDisabled + requiredPlugins.filter { it.forced }).map { it.toEnterpriseSettingWithPluginInfo() },
    )
  }

  private fun getPluginsToDisable(
    channel: Channel,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
    installedPlugins: LoadedPlugins,
  ): PostponableAndImmediatePluginUpdates {
    val previousTbeDisabledPlugins = enterpriseChannelExtensionModifier.enterprise(channel)?.enterpriseDisabledPlugins.orEmpty()
      .toSet()

    // Equality here is against the stored EnterpriseSettingWithPluginInfo, so a changed version or
    // vendor makes the entry count as new.
    val notPreviouslyForced = disabledPlugins.filterNot {
      // to avoid processing plugins that were already processed and force wasn't used
      it.forced.not() && previousTbeDisabledPlugins.contains(it)
    }

    // A plugin present in the installed set, or any plugin when that set is unknown (default
    // true), must be disabled immediately; otherwise the disable can wait.
    val (immediate, optional) = notPreviouslyForced.partition {
      immediateUpdateRequired(installedPlugins, it)
    }

    return PostponableAndImmediatePluginUpdates(
      optional,
      immediate,
    )
  }

  public fun immediateUpdateRequired(installedPlugins: LoadedPlugins, plugin: EnterpriseSettingWithPluginInfo): Boolean =
    installedPlugins.mapOrDefault(default = true) { it.contains(PluginId(plugin.pluginId.id)) }!!

  public fun alreadyEnabled(installedPlugins: LoadedPlugins, plugin: EnterpriseSetting): Boolean =
    installedPlugins.mapOrDefault(default = false) { it.contains(PluginId(plugin.value)) }!!

  /**
   * Returns a new list and leaves acc untouched. A null action or any action other than DISABLE,
   * RESTRICT or FORCE_RESTRICT appends nothing, and only FORCE_RESTRICT marks the entry forced.
   */
  private fun appendToAccIfNeedToDisable(
    acc: List<EnterpriseSettingWithPluginInfo>,
    ruleAction: PluginRuleAction?,
    pluginInfo: LoadedPluginInfo
  ): List<EnterpriseSettingWithPluginInfo> {
    if (ruleAction == null) return acc

    val shouldDisable = when (ruleAction) {
      PluginRuleAction.DISABLE,
      PluginRuleAction.RESTRICT,
      PluginRuleAction.FORCE_RESTRICT -> true

      else -> false
    }

    if (!shouldDisable) return acc

    return acc + EnterpriseSettingWithPluginInfo(
      pluginInfo.pluginId,
      ruleAction == PluginRuleAction.FORCE_RESTRICT,
      null,
      pluginInfo.pluginVersion,
      pluginInfo.vendor,
      pluginInfo.origin,
      pluginInfo.channel
    )
  }

  /**
   * Example: the organization spelling yields {organization, vendor}; a name absent from both maps
   * yields only itself.
   */
  public fun getVendorAndAliases(vendorOrOrg: String): Set<String> {
    return setOfNotNull(vendorOrOrg, vendorToOrgMapping[vendorOrOrg], orgToVendorMapping[vendorOrOrg])
  }

  /**
   * Skips the hardcoded client plugin id, INTERNAL and UNKNOWN origins and, when the flag is true,
   * ids already disabled in the IDE. Bundled plugins consult only their individual rule. Corporate
   * plugins try, in order: exact version, "ALL", channel, vendor aliases, then
   * corporatePluginsAllowed. Marketplace plugins skip the channel step and fall back to
   * allPluginsAllowed.
   */
  private fun filterMatchingPlugins(
    actualIdeDisabledPluginIds: Set<String>,
    rules: CompiledPluginRules,
    installedPlugins: Map<PluginId, LoadedPluginInfo>,
    checkIfPluginIsInDisableTxt: Boolean = true
  ): List<EnterpriseSettingWithPluginInfo> {
    return installedPlugins
      .filter { it.key.id != "org.jetbrains.toolbox-enterprise-client" }
      .entries.fold(emptyList()) { acc: List<EnterpriseSettingWithPluginInfo>, (pluginId, pluginInfo) ->
        if (pluginId.id == "org.jetbrains.toolbox-enterprise-client" || pluginInfo.origin in listOf(
            Origin.INTERNAL,
            Origin.UNKNOWN
          ) || (checkIfPluginIsInDisableTxt && actualIdeDisabledPluginIds.contains(pluginId.id))
        ) {
          return@fold acc
        }

        if (pluginInfo.origin == Origin.BUNDLED) {
          return@fold appendToAccIfNeedToDisable(
            acc = acc,
            ruleAction = rules.individualBundledPlugins[pluginId.id],
            pluginInfo = pluginInfo
          )
        }

        val isCorporate = pluginInfo.origin == Origin.CORPORATE

        if (isCorporate) {
          // corporate
          var ruleAction = rules.individualCorporatePluginsByVersion[pluginId.id]?.get(pluginInfo.pluginVersion.value)

          if (ruleAction == null) {
            ruleAction = rules.individualCorporatePluginsByVersion[pluginId.id]?.get("ALL")
            if (ruleAction == null) {
              ruleAction = rules.individualCorporatePluginsByChannel[pluginId.id]?.get(pluginInfo.channel)
              if (ruleAction == null) {
                ruleAction = pluginInfo.vendor?.let {
                  // Looks up the given name first, then its organization alias, then its vendor
                  // alias; the first rule found wins.
                  getVendorAndAliases(it).firstNotNullOfOrNull(rules.vendorPlugins::get)
                }
                // The category default applies only when no individual or vendor rule matched; if
                // it is also null, nothing is appended.
                ruleAction = ruleAction ?: rules.corporatePluginsAllowed
              }
            }
          }

          return@fold appendToAccIfNeedToDisable(
            acc = acc,
            ruleAction = ruleAction,
            pluginInfo = pluginInfo
          )
        } else {
          // marketplace

          var ruleAction = rules.individualMarketplacePlugins[pluginId.id]?.get(pluginInfo.pluginVersion.value)
          ruleAction = ruleAction ?: rules.individualMarketplacePlugins[pluginId.id]?.get("ALL")
          // A plugin with no vendor skips straight to the allPluginsAllowed default.
          ruleAction = ruleAction ?: pluginInfo.vendor?.let {
            getVendorAndAliases(it).firstNotNullOfOrNull(rules.vendorPlugins::get)
          }
          ruleAction = ruleAction ?: rules.allPluginsAllowed

          return@fold appendToAccIfNeedToDisable(
            acc = acc,
            ruleAction = ruleAction,
            pluginInfo = pluginInfo
          )
        }
      }
  }
}
