/*
 * Turns configured MCP arguments into concrete strings for a given project path. argumentValue
 * handles all three argument kinds and reads keychain secrets through a suspending call.
 * workingDirectoryValue handles the same kinds synchronously but throws for a keychain secret.
 * Both build project-relative values through projectPathValue.
 */
package com.jetbrains.toolbox.feature.mcp.host

import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument

suspend fun UserMcpConfigArgument.argumentValue(projectPath: String?): ArgumentValueResult {
  // When there is no project path, a project-relative argument returns MissingProjectPath early
  // instead of producing a value.
  val value = when (this) {
    is UserMcpConfigArgument.ValueArgument -> value
    is UserMcpConfigArgument.ProjectPathArgument ->
      projectPathValue(this, projectPath) ?: return ArgumentValueResult.Failure.MissingProjectPath
    is UserMcpConfigArgument.KeychainSecretArgument -> {
      UuidStringSecret.keychainSecretString(secretId)
    }
  }
  return ArgumentValueResult.Value(value)
}

fun UserMcpConfigArgument.workingDirectoryValue(projectPath: String?): String? =
  when (this) {
    is UserMcpConfigArgument.ValueArgument -> value
    is UserMcpConfigArgument.ProjectPathArgument -> projectPathValue(this, projectPath)
    is UserMcpConfigArgument.KeychainSecretArgument ->
      throw UnsupportedOperationException("Storing working directory in the keychain is not supported")
  }

/**
 * Appends the suffix with no separator, so "/home/p" and "/src" give "/home/p/src". A null
 * projectPath gives null.
 */
private fun projectPathValue(
  argument: UserMcpConfigArgument.ProjectPathArgument,
  projectPath: String?,
): String? = projectPath?.plus(argument.suffix)
