package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.ApplicationTag

/**
 * Tools whose settings the organisation's server may set.
 */
object EnterpriseConfigurable : ApplicationTag
