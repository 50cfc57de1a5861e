/*
 * Binds the shared enterprise cache manager to lists of ServiceV2 entries, passing the supplied
 * CacheManager straight to the base class.
 */
package com.jetbrains.toolbox.enterprise.settings.service

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.manager.CacheManager
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class EnterpriseServiceCache(cacheManager: CacheManager<List<ServiceV2>>) :
    EnterpriseCacheManager<List<ServiceV2>>(cacheManager)
