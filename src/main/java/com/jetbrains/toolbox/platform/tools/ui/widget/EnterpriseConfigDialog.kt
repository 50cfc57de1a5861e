/*
 * Shows a modal dialog telling the user that a tool is still being set up under corporate policy.
 * The active JBA and enterprise accounts are collected as Compose state, so the dialog recomposes
 * when either one changes. OK calls onCloseRequest. Internal users also get a middle button that
 * calls onOpenRequest. The body links to the issue-report URL through the platform URI handler.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.localAccountManager
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TaggedText

@Composable
fun EnterpriseConfigInProgressDialog(
    onCloseRequest: () -> Unit,
    onOpenRequest: () -> Unit,
) {
    val i18n = localI18n.current
    val urlHandler = LocalUriHandler.current
    val accountManager = localAccountManager.current
    val account by accountManager.jba.activeAccount.collectAsState()
    val enterpriseAccount by accountManager.enterprise.activeAccount.collectAsState()

    // Either account being internal is enough; a null account counts as not internal.
    val isInternal = account?.isInternal == true || enterpriseAccount?.isInternal == true

    // onMiddleAction is supplied even when middleButton is null, so its handler checks isInternal
    // again instead of relying on the button being hidden.
    Dialog(
        primaryButton = i18n.tr("OK"),
        onPrimaryAction = {
            onCloseRequest.invoke()
        },
        middleButton = if (isInternal) i18n.tr("Open tool anyway") else null,
        onMiddleAction = {
            // A keyboard-triggered event does not open the tool
            if (isInternal && it != EventGenerator.Keyboard) {
                onOpenRequest.invoke()
            }
        }
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The [url]target|label[/url] markup becomes a link to REPORT_ISSUE_URL, which is
            // substituted for the issueTrackerUrl placeholder; clicks go to the URI handler.
            TaggedText(
                text = i18n.tr("The tool is being configured according to the corporate policies. Wait until it completes before opening the tool.\n\nIf the process is taking longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
                    "issueTrackerUrl" to REPORT_ISSUE_URL),
                onLinkClick = urlHandler::openUri
            )
        }
    }
}
