/*
 * Builds localized SnackbarInfo values for the app's in-app notifications and shows them through
 * showSnackbar, whose result is nullable. Implementers supply only showSnackbar and i18n; every
 * other member is a default factory that callers pass straight into showSnackbar. Most factories
 * translate their fixed labels through i18n.tr or i18n.trn, filling {{name}} placeholders from
 * key-to-value pairs. Each sets an idForTests string that tests can match on. The interface is
 * marked deprecated in favour of showNotification.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.platform.build.number.BuildNumber

@Deprecated("Use showNotification instead")
interface SnackbarManager {
  suspend fun showSnackbar(snackbar: SnackbarInfo): SnackbarResult?
  val i18n: I18n


  /**
   * Passes an empty title and shows the message as given, without translation, so callers must
   * pass text that is already localized; the "(in-app)" suffix keeps its test id apart from other
   * notifications that carry the same text.
   */
  fun inAppNotification(message: String): SnackbarInfo = SnackbarInfo(
    "",
    message,
    durationOverride = InAppNotificationDuration.Short,
    idForTests = "$message (in-app)"
  )


  /**
   * Arguments here are positional, so they must stay in the order of SnackbarInfo's constructor;
   * the app name is a fixed string, not a translated label.
   */
  fun editProxySettings(proxyUrl: String): SnackbarInfo {
    return SnackbarInfo(
      i18n.tr("Edit Proxy Settings"),
      i18n.tr(
        "The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
        "proxyAddress" to proxyUrl,
        "appName" to "Toolbox App"
      ),
      i18n.tr("Disable proxy"),
      i18n.tr("Change settings…"),
      true,
      FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
      idForTests = "edit proxy $proxyUrl settings"
    )
  }
  /**
   * The only button is a single OK, and the short duration makes this a brief notice.
   */
  fun toolLogsNotFound(toolName: String): SnackbarInfo {
    return SnackbarInfo(
      i18n.tr("Log Files Not Found"),
      i18n.tr("Failed to locate the log files for {{appName}}", "appName" to toolName),
      actionButtonText = i18n.tr("OK"),
      durationOverride = InAppNotificationDuration.Short,
      idForTests = "log files for $toolName not found"
    )
  }

  /**
   * The tool name fills the placeholder in both the title and the text.
   */
  fun uninstallFeedback(toolName: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName),
      text = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
      actionButtonNegative = i18n.tr("No, thanks"),
      actionButtonText = i18n.tr("Provide feedback…"),
      notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
      idForTests = "$toolName is uninstalling",
      durationOverride = InAppNotificationDuration.Long
    )
  }

  /**
   * The five lines are joined into one string before they reach i18n.tr, so the whole block is
   * translated as a single message. The certificate's subject, issuer, expiry and fingerprint fill
   * its placeholders. The test id includes the fingerprint, so different certificates produce
   * different ids.
   */
  fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Untrusted Certificate"),
      text = i18n.tr(
        "You are joining an organization in {{ideServicesName}}. This organization uses self-signed HTTPS certificates. Importing an unrecognized certificate can lead to security and usability issues. We recommend accepting and importing the certificate only if you fully understand the potential risks involved.\n" +
        "Issued to: {{subjectName}}\n" +
        "Issued by: {{issuerName}}\n" +
        "Valid until: {{date}}\n" +
        "SHA256 Fingerprint: {{sha256Fingerprint}}",
        "ideServicesName" to "JetBrains IDE Services",
        "subjectName" to certInfo.subject,
        "issuerName" to certInfo.issuer,
        "date" to certInfo.validTo,
        "sha256Fingerprint" to certInfo.sha256fingerprint,
      ),
      actionButtonText = i18n.tr("Accept"),
      actionButtonNegative = i18n.tr("Reject"),
      notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
      idForTests = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
    )
  }

  /**
   * The error text is shown as passed, without translation; only the title is localized.
   */
  fun installationError(error: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Installation Error"),
      text = error,
      durationOverride = InAppNotificationDuration.Long,
      idForTests = "'$error' installation error",
    )
  }

  /**
   * Like installationError, the caller's error text is shown verbatim under a translated title,
   * with a long duration.
   */
  fun failedToFetchPluginUpdates(error: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Failed to fetch plugin updates"),
      text = error,
      durationOverride = InAppNotificationDuration.Long,
      idForTests = "'$error' plugins update error",
    )
  }
  /**
   * Confirmation with a single OK button and the default duration.
   */
  fun statisticsWasSent(): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Statistics"),
      text = i18n.tr("Statistics successfully submitted"),
      actionButtonText = i18n.tr("OK"),
      idForTests = "statistics was sent"
    )
  }

  /**
   * Passes an empty title, so only the text carries the message.
   */
  fun toolsSuccessfullyMigrated(): SnackbarInfo {
    return SnackbarInfo(
      title = "",
      text = i18n.tr("Your tools have been migrated"),
      idForTests = "tools successfully migrated"
    )
  }

  /**
   * The {{org}} placeholder appears twice in the template, and the single "org" pair fills both.
   */
  fun enterpriseOrgJoinError(joinedOrganization: String): SnackbarInfo {
    return SnackbarInfo(
      title = "",
      text = i18n.tr(
        "{{ideServicesName}} is already configured for {{org}}. Leave {{org}} to connect to the new organization.",
        "ideServicesName" to "JetBrains IDE Services",
        "org" to joinedOrganization
      ),
      durationOverride = InAppNotificationDuration.Long,
      idForTests = "enterprise org join error"
    )
  }

  /**
   * Translates the email into a fixed message with OK and "Learn more…" buttons.
   */
  fun accountsRemoved(email: String) = SnackbarInfo(
    title = i18n.tr("Multiple Accounts Are No Longer Supported"),
    text = i18n.tr("Your current account is {{email}}. You have been logged out of all other accounts.", "email" to email),
    actionButtonText = i18n.tr("OK"),
    actionButtonNegative = i18n.tr("Learn more…"),
    idForTests = "removed all JBA except $email"
  )

  /**
   * Uses the exception's name only when there is exactly one and its name is known. For example,
   * count 1 with "IOException" gives "IOException occurred". Count 1 with a null name falls back
   * to trn's singular "Exception occurred". Count 3 gives "3 exceptions occurred".
   */
  fun exceptionOccurred(firstExceptionName: String?, count: Int): SnackbarInfo {
    val text = if(count == 1 && firstExceptionName != null) {
      i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
    } else {
      // trn picks the singular or plural form from count, and count is also passed as a string to
      // fill {{count}}.
      i18n.trn("Exception occurred", "{{count}} exceptions occurred", count, "count" to count.toString())
    }

    // The two button labels are positional, third and fourth, so their order must follow
    // SnackbarInfo's constructor.
    return SnackbarInfo(
      i18n.tr("Internal Error"),
      text,
      i18n.tr("Report to JetBrains"),
      i18n.tr("Clear all"),
    idForTests = "exception occurred")
  }

  /**
   * trn selects the form by count: 1 gives "Error report submitted", and 2 gives "2 reports
   * submitted".
   */
  fun exceptionSubmitted(count: Int) = SnackbarInfo(
    i18n.tr("Thank you!"),
    i18n.trn("Error report submitted", "{{count}} reports submitted", count, "count" to count.toString()),
    i18n.tr("Open"),
    i18n.tr("Dismiss"),
    idForTests = "exception submitted")

  /**
   * The stage string is shown untranslated as the text, and the test id carries the build number's
   * value.
   */
  fun cwmClientInstallationError(stage: String, buildNumber: BuildNumber) = SnackbarInfo(
    i18n.tr("Failed to join Code With Me session"),
    stage,
    idForTests = "jbc installation ${buildNumber.value}",
    notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
    durationOverride = InAppNotificationDuration.Long
  )

  /**
   * Only a Dismiss button is offered, and the short duration keeps the notice brief.
   */
  fun environmentNotAvailable(id: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Unavailable environment"),
      text = i18n.tr("Couldn't find the selected environment with id: {{id}}. Falling back to main screen", "id" to id),
      actionButtonNegative = i18n.tr("Dismiss"),
      durationOverride = InAppNotificationDuration.Short,
      idForTests = "environment unavailable"
    )
  }

  /**
   * The message is inserted into the translated "Error: {{error}}" template, and it also appears
   * in the test id.
   */
  fun environmentError(message: String) = SnackbarInfo(
    title = i18n.tr(""),
    text = i18n.tr("Error: {{error}}", "error" to message),
    actionButtonText = i18n.tr("Show more information"),
    actionButtonNegative = i18n.tr("Dismiss"),
    idForTests = "environment error $message"
  )
  /**
   * The build string fills the placeholder and is appended to the test id.
   */
  fun toolboxAgentBuildUnavailable(build: String): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Toolbox Agent distribution unavailable"),
      text = i18n.tr("Failed to get Toolbox Agent {{build}} distribution. Check logs for more information", "build" to build),
      actionButtonNegative = i18n.tr("Dismiss"),
      idForTests = "toolbox agent $build"
    )
  }

  /**
   * Takes no input and only offers a Dismiss button.
   */
  fun failedToCollectLogs(): SnackbarInfo {
    return SnackbarInfo(
      title = i18n.tr("Failed to collect Toolbox App logs"),
      text = i18n.tr("Failed to collect logs. Check logs for more information"),
      actionButtonNegative = i18n.tr("Dismiss"),
      idForTests = "failed to collect logs"
    )
  }

  /**
   * Chooses between two templates depending on whether a project path is given. With ideName "X"
   * and a null path, the shorter template is used, and the test id reads "remote ide X, null
   * failed to start", because Kotlin renders a null in a string template as "null".
   */
  fun remoteIdeFailedToStart(ideName: String, projectPath: String?): SnackbarInfo {
    val text = if (projectPath != null) {
      i18n.tr(
        "Failed to start remote IDE {{ideName}} for project {{projectPath}}. Check remote IDE logs",
        "ideName" to ideName,
        "projectPath" to projectPath
      )
    } else {
      i18n.tr(
        "Failed to start remote IDE {{ideName}}. Check remote IDE logs",
        "ideName" to ideName
      )
    }
    return SnackbarInfo(
      title = i18n.tr("Failed to start remote IDE"),
      text = text,
      idForTests = "remote ide $ideName, $projectPath failed to start",
      actionButtonNegative = i18n.tr("Dismiss")
    )
  }

  /**
   * The only factory here that uses the Indefinite duration; the caller's message is shown
   * untranslated.
   */
  fun feedjetError(message: String) = SnackbarInfo(
    title = i18n.tr("Feature branch installation failed"),
    text = message,
    actionButtonNegative = i18n.tr("Dismiss"),
    durationOverride = InAppNotificationDuration.Indefinite,
    idForTests = "feedjet error"
  )

  /**
   * The test id is the same fixed string for every serviceName.
   */
  fun serviceUnavailableDueToLegalReason(serviceName: String) = SnackbarInfo(
    title = i18n.tr("$serviceName unavailable"),
    text = i18n.tr(
      "$serviceName unavailable due to legal restrictions. Please verify if you current location allows access to this content."
    ),
    actionButtonNegative = i18n.tr("Dismiss"),
    idForTests = "service unavailable due to legal reasons"
  )
}
