package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.app.daemon.endpoints.authn.client.DaemonAuthNApi
import com.jetbrains.app.daemon.endpoints.authn.shared.model.AuthNAccount
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

private fun CoroutineScope.launchLoadAccountSession(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
) {
    statusMessage.value = "Loading..."
    launch {
        try {
            val accountSession = authNApi.session()
            account.value = accountSession
            statusMessage.value = null
        } catch (t: Throwable) {
            account.value = null
            statusMessage.value = t.toString()
        }
    }
}

private fun CoroutineScope.launchLogin(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
    loginJob: MutableState<Job?>,
    force: Boolean = false,
) {
    statusMessage.value = if (force) "Force logging in..." else "Logging in..."
    loginJob.value = launch {
        try {
            withTimeout(1.minutes) {
                login(authNApi, force, account)
            }
            statusMessage.value = null
        } catch (c: CancellationException) {
            account.value = null
            statusMessage.value = "Cancelled"
            // Rethrown so the coroutine finishes as cancelled instead of completing normally.
            throw c
        } catch (t: Throwable) {
            account.value = null
            statusMessage.value = t.toString()
        } finally {
            // Runs on success, failure, cancel or timeout, so loginJob never holds a finished job.
            loginJob.value = null
        }
    }
}

private fun CoroutineScope.launchLogout(
    statusMessage: MutableState<String?>,
    authNApi: DaemonAuthNApi,
    account: MutableState<AuthNAccount?>,
) {
    statusMessage.value = "Logging out..."
    launch {
        try {
            authNApi.logout()
            account.value = null
            statusMessage.value = null
        } catch (t: Throwable) {
            // The account is cleared even when logout fails.
            account.value = null
            statusMessage.value = t.toString()
        }
    }
}

private fun CoroutineScope.requestWorkspaces(
    authNApi: DaemonAuthNApi,
    workspacesError: MutableState<String?>,
    orgWorkspaces: MutableState<List<OrgWorkspace>?>,
    selectedOrgWorkspace: MutableState<OrgWorkspace?>,
) {
    launch {
        try {
            val organizations = authNApi.organizations()
            // A null result leaves the previous workspace list and selection in place.
            if (organizations == null) {
                workspacesError.value = "Not authorized"
                return@launch
            }
            workspacesError.value = null
            val orgWorkspacesList = organizations.flatMap {
                it.workspaces.map { orgWorkspace ->
                    OrgWorkspace(
                        it.id,
                        orgWorkspace.id,
                        orgWorkspace.name
                    )
                }
            }
            orgWorkspaces.value = orgWorkspacesList
            // An empty list leaves nothing selected.
            selectedOrgWorkspace.value = orgWorkspacesList.firstOrNull()
        } catch (t: Throwable) {
            workspacesError.value = t.toString()
            orgWorkspaces.value = null
            selectedOrgWorkspace.value = null
        }
    }
}
