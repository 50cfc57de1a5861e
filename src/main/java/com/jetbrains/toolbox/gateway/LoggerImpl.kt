/*
 * Adapts the host `Logger` interface onto tinylog's logging provider. Each public overload checks
 * a level flag, then forwards through one private inline helper that builds the message and hands
 * it, with any exception, to the provider. Lambda messages are evaluated only when the level
 * passes. String overloads are wrapped in a lambda so they share the same path. The flags are
 * computed once at construction, so a minimum level that changes later is not re-read by an
 * existing instance.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import org.tinylog.Level
import org.tinylog.provider.ProviderRegistry

internal class LoggerImpl : Logger {

  private val provider = ProviderRegistry.getLoggingProvider()

  private inline fun log(level: Level, messageSupplier: () -> String, exception: Throwable? = null) {
    // Tag and formatter are passed as null, and the supplier's result goes in as the message
    // object with an empty argument array. Because the helper is inline, the caller's lambda is
    // inlined along with it.
    provider.log(2, null, level, exception, null, messageSupplier(), emptyArray<Any>())
  }

  /**
   * Relies on tinylog's `Level` enum order (TRACE, DEBUG, INFO, WARN, ERROR, OFF). For example,
   * with a minimum of INFO, WARN is covered because INFO's ordinal is not above WARN's, while
   * DEBUG is not covered.
   */
  private fun isCoveredByMinimumLevel(level: Level) = provider.getMinimumLevel(null).ordinal <= level.ordinal

  /**
   * These initializers run in declaration order and call `provider`, so they must stay below its
   * declaration; moved above it, they would read an uninitialized field.
   */
  private val MINIMUM_LEVEL_COVERS_TRACE = isCoveredByMinimumLevel(Level.TRACE)
  private val MINIMUM_LEVEL_COVERS_DEBUG = isCoveredByMinimumLevel(Level.DEBUG)
  private val MINIMUM_LEVEL_COVERS_INFO = isCoveredByMinimumLevel(Level.INFO)
  private val MINIMUM_LEVEL_COVERS_WARN = isCoveredByMinimumLevel(Level.WARN)
  private val MINIMUM_LEVEL_COVERS_ERROR = isCoveredByMinimumLevel(Level.ERROR)

  /**
   * The lambda overloads defer building the message until the level check passes.
   */
  override fun error(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) log(Level.ERROR, message, exception)
  }

  /**
   * The string overloads receive an already built message; the lambda only fits it to the helper's
   * signature.
   */
  override fun error(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) log(Level.ERROR, { message }, exception)
  }

  override fun error(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) log(Level.ERROR, message)
  }

  override fun error(message: String) {
    if (MINIMUM_LEVEL_COVERS_ERROR) log(Level.ERROR, { message })
  }

  override fun warn(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_WARN) log(Level.WARN, message, exception)
  }

  override fun warn(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_WARN) log(Level.WARN, { message }, exception)
  }

  override fun warn(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_WARN) log(Level.WARN, message)
  }

  override fun warn(message: String) {
    if (MINIMUM_LEVEL_COVERS_WARN) log(Level.WARN, { message })
  }

  override fun info(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_INFO) log(Level.INFO, message, exception)
  }

  override fun info(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_INFO) log(Level.INFO, { message }, exception)
  }

  override fun info(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_INFO) log(Level.INFO, message)
  }

  override fun info(message: String) {
    if (MINIMUM_LEVEL_COVERS_INFO) log(Level.INFO, { message })
  }

  override fun debug(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) log(Level.DEBUG, message, exception)
  }

  override fun debug(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) log(Level.DEBUG, { message }, exception)
  }

  override fun debug(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) log(Level.DEBUG, message)
  }

  override fun debug(message: String) {
    if (MINIMUM_LEVEL_COVERS_DEBUG) log(Level.DEBUG, { message })
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun trace(exception: Throwable, message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) log(Level.TRACE, message, exception)
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun trace(exception: Throwable, message: String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) log(Level.TRACE, { message }, exception)
  }

  override fun trace(message: () -> String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) log(Level.TRACE, message)
  }

  override fun trace(message: String) {
    if (MINIMUM_LEVEL_COVERS_TRACE) log(Level.TRACE, { message })
  }
}
