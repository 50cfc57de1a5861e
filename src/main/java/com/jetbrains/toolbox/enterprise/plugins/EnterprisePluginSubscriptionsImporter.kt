package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import okio.FileSystem

/** Holds what importing the organisation's plugin subscriptions into an IDE needs. */
class EnterprisePluginSubscriptionsImporter(
  private val fileSystem: FileSystem,
  private val pathResolver: EnterprisePluginSubscriptionsPathResolver,
  private val enterpriseConfigManager: EnterpriseConfigManager,
)
