package com.jetbrains.toolbox.ui.accounts

import org.jetbrains.annotations.VisibleForTesting

/**
 * Name and e-mail of the active [com.jetbrains.toolbox.accounts.JetBrainsAccount], as needed by
 * the JetBrains-account branch of [Account].
 */
@VisibleForTesting
internal data class JbaSnapshot(
  val name: String,
  val email: String,
)
