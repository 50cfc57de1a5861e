/*
 * Binds the enterprise cache manager to lists of auto-installed tool entries, and delegates all
 * caching to the given CacheManager.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.CacheManager
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseAutoInstalledToolsCache(cacheManager: CacheManager<List<AutoInstalledToolV2>>) :
  EnterpriseCacheManager<List<AutoInstalledToolV2>>(cacheManager)
