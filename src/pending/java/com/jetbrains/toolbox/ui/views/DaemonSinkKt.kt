package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.authn.client.daemonAuthNApi
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
internal fun AuthNSection(cs: CoroutineScope, clientHolder: DaemonClientHolder) {
  // Built once with remember and no key, so a later change of clientHolder.daemonClient is not
  // picked up while this section stays composed.
  val authNApi: DaemonAuthNApi = remember { daemonAuthNApi(clientHolder.daemonClient) }
  // The selection is held here rather than in Workspaces, so it survives recomposition and is
  // shared through the section lambda. It starts as null.
  val selectedOrgWorkspace = remember { mutableStateOf<OrgWorkspace?>(null) }
  CollapsibleSection(
    {}, "AuthN Session") { AuthNSectionLambda2(cs, authNApi, selectedOrgWorkspace, this) }
}

@Composable
private fun Account(cs: CoroutineScope, authNApi: DaemonAuthNApi) {
  // Each remembered state is owned by this composable and resets only when it leaves composition.
  val accountDelegate: MutableState<CurrentUserResult?> = remember { mutableStateOf(null) }
  val statusMessageDelegate: MutableState<String?> = remember { mutableStateOf(null) }
  val loginJobDelegate = remember { mutableStateOf<Job?>(null) }
  SpacedColumn(0.5.unit) {
    AccountLambda9(cs, authNApi, statusMessageDelegate, accountDelegate, loginJobDelegate, this)
  }
}

@Composable
private fun Workspaces(cs: CoroutineScope, authNApi: DaemonAuthNApi, selectedOrgWorkspace: MutableState<OrgWorkspace?>) {
  // Null is kept distinct from an empty list, so "no result yet" and "zero workspaces" can be told
  // apart.
  val orgWorkspacesDelegate: MutableState<List<OrgWorkspace>?> =
    remember { mutableStateOf(null) }
  val workspacesErrorDelegate = remember { mutableStateOf<String?>(null) }
  Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
    alignedByBaseline {
      WorkspacesLambda8_0(cs, authNApi, selectedOrgWorkspace, workspacesErrorDelegate, orgWorkspacesDelegate)
    }
  }
}
