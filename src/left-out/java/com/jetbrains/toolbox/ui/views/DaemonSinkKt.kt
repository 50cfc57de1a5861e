/*
 * Builds a Compose row for organisation workspaces. Workspaces creates two pieces of remembered
 * state: a workspace list and an error message. It passes both, with the caller's coroutine scope,
 * AuthN API client and selected-workspace state, to WorkspacesLambda8_0 inside a baseline-aligned
 * block. The caller owns the selection state, while the list and error state last only as long as
 * this composable stays in composition.
 */
package com.jetbrains.toolbox.ui.views
import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.test.client.DaemonTestApi
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.SpacedColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.daemon.endpoints.system.client.DaemonSystemApi
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.daemon.endpoints.test.client.daemonTestApi
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import java.util.Locale
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import kotlinx.coroutines.Job
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.withTimeout
import androidx.compose.material.Text
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNGlobalTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenRequest
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNTokenResponse
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.HSpacer
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalTextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.layout.VSpacer
import androidx.compose.material.TextField
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import com.jetbrains.app.daemon.endpoints.authn.client.daemonAuthNApi

/**
 * cs and authNApi are only forwarded here and not used directly. selectedOrgWorkspace belongs to
 * the caller, so any write to it further down is seen by the caller too.
 */
@Composable
private fun Workspaces(cs: CoroutineScope, authNApi: DaemonAuthNApi, selectedOrgWorkspace: MutableState<OrgWorkspace?>) {
  // Null is kept distinct from an empty list, so "no result yet" and "zero workspaces" can be told
  // apart.
  val orgWorkspacesDelegate: MutableState<List<OrgWorkspace>?> =
    remember { mutableStateOf(null) }
  // remember keeps this value across recompositions, and without it each recomposition would reset
  // the error to null. It starts as null.
  val workspacesErrorDelegate = remember { mutableStateOf<String?>(null) }
  // Top alignment with Start arrangement places the children at the row's top-left instead of
  // centring them vertically.
  Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
    alignedByBaseline {
      // Both state holders are passed as MutableState objects, not as plain values, so the callee
      // can read and replace them and readers recompose on change. Note the argument order: the
      // error state comes before the list state, which is the reverse of the order they are
      // declared above.
      WorkspacesLambda8_0(cs, authNApi, selectedOrgWorkspace, workspacesErrorDelegate, orgWorkspacesDelegate)
    }
  }
}
