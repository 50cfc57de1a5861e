/*
 * Holds advanced user settings as an immutable kotlinx.serialization record whose properties are
 * stored under the snake_case keys given by their SerialName annotations. Changing a setting means
 * building a new instance, for example with the data class copy method.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.network.PortRange
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding stored data that lacks any key still succeeds and
 * takes the value written here. The serial name, not the property name, is the stored key, so a
 * property can be renamed without breaking stored data only while its SerialName stays the same.
 */
@Serializable
data class AdvancedSettings(
  @SerialName("build_for_installed")
  val showInstalledBuild: Boolean = false,

  @SerialName("allow_patches")
  val allowPatches: Boolean = true,

  @SerialName("submit_exceptions_automatically")
  val submitExceptionsAutomatically: Boolean = true,

  @SerialName("http_logging_verbosity")
  val httpLoggingVerbosity: HttpLoggingVerbosity = HttpLoggingVerbosity.None,

  @SerialName("api_key_header_name")
  val apiKeyHeader: String = "",

  @SerialName("api_key_header_value")
  val apiKeyHeaderValue: String = "",

  @SerialName("user_selected_ssh_executable")
  val userSelectedSshExecutable: SshExecutable? = null,

  @SerialName("log_level")
  val logLevel: String? = null,

  @SerialName("ssh_dynamic_forwarding_port_range")
  val sshDynamicForwardingPortRange: PortRange? = null,

  @SerialName("daemon")
  val daemon: Boolean = true,

  /** Sends the daemon connection statistics, while statistics are sent at all. */
  @SerialName("daemon_health_reporting")
  val daemonHealthReporting: Boolean = true,

  @SerialName("dynamic_custom_headers_generator_path")
  val dynamicCustomHeadersGeneratorPath: String? = null,

  @SerialName("dynamic_custom_headers_unauthorized_response_header")
  val dynamicCustomHeadersUnauthorizedResponseHeader: String? = null,

  /** The value of that header that marks a request as unauthorized; null accepts any value. */
  @SerialName("dynamic_custom_headers_unauthorized_response_header_value")
  val dynamicCustomHeadersUnauthorizedResponseHeaderValue: String? = null,
)
