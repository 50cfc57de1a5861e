/*
 * Shows the new-parameter dialog through a dialog manager and answers it. It checks that the
 * entered pair comes back, that a null answer yields null, and that no dialog request is left
 * afterward.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NewParameterDialogTest {
    @Test
    fun `the new-parameter dialog gives the entered pair, and nothing once it is cancelled`() = runBlocking {
        val manager = DialogManagerImpl(this, UIGlobalStateManager())

        // The dialog is shown in a child coroutine, so the test can pick its request from the
        // manager's flow and answer it before awaiting the result.
        suspend fun answerWith(answer: Pair<String, String>?): Pair<String, String>? = coroutineScope {
            val result = async { manager.showNewParameterDialog("New parameter".notr(), "Provider") }
            val dialog = manager.dialogRequests.filterIsInstance<NewParameterDialogViewModel>().first()
            dialog.answer(answer)
            result.await()
        }

        assertEquals("namespace" to "key", answerWith("namespace" to "key"))
        assertNull(answerWith(null))
        assertNull(manager.dialogRequests.value)
    }
}
