package com.jetbrains.toolbox.ui.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.change
import fleet.kernel.transactor
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class FrontendWindowWorker(private val composeWindowManager: ComposeWindowManager) {
    private var firstWindowComposedCallback: (() -> Unit)? = null

    suspend fun workerLoop() {
        // Each dialog entity gets its own coroutine, cancelled when that entity stops matching.
        FrontendDialogEntity.each().launchOnEach { dialog ->
            Logger.info("Showing window for dialog ${dialog.content::class.simpleName}/${dialog.eid}")
            try {
                createWindow(dialog)
            } finally {
                Logger.info("Closing window for dialog ${dialog.content::class.simpleName}/${dialog.eid}")
            }
        }
    }

    suspend fun createWindow(dialog: FrontendDialogEntity) {
        val t = transactor()
        val windowDeferred = CompletableDeferred<WindowEntity>()

        var shouldDelete = true

        composeWindowManager.showDialog(id = null, size = DpSize(300.dp, 600.dp), content = { windowEntity ->
            DisposableEffect(Unit) {
                windowDeferred.complete(windowEntity)
                firstWindowComposedCallback?.invoke()
                // A window closed from the UI disposes this effect, and deleting the dialog then
                // cancels its coroutine in workerLoop.
                onDispose {
                    if (shouldDelete) {
                        t.changeAsync {
                            dialog.delete()
                        }
                    }
                }
            }

            DoDialog(windowEntity, dialog)
        })

        try {
            awaitCancellation()
        } catch (e: Throwable) {
            withContext(NonCancellable) {
                // Cleared first so that disposing the window after the dialog is already gone does
                // not try to delete the dialog a second time.
                shouldDelete = false

                val windowEntity = windowDeferred.await()
                change {
                    windowEntity.delete()
                }
            }

            // Rethrown so the cancellation still ends this coroutine.
            throw e
        }
    }

    @Composable
    @Suppress("WeakerAccess")
    fun DoDialog(windowDescriptor: WindowEntity, dialog: FrontendDialogEntity) {
        // The dialog can be deleted while the window is still shown, so the window entity is
        // removed instead of rendering stale content.
        if (!dialog.exists()) {
            DatabaseEffect(Unit) {
                change {
                    windowDescriptor.delete()
                }
            }

            return
        }

        LocalEntityRendererHelper.current.renderDynamic(dialog.content)
    }
}
