/*
 * Checks the token rules of the highlight controller. A request makes the state Pending, with the
 * target as the event's id. A token can be claimed only once until it is unclaimed. Only the
 * pending token's clear returns the state to Idle.
 */
package org.jetbrains.crystal.decorations

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HighlightControllerTest {
    private object Field : HighlightTarget

    @Test
    fun `a requested highlight is shown by one element, then cleared`() {
        val controller = HighlightControllerImpl(HighlightControllerInstance.MainWindow)
        controller.request(Field)
        val pending = controller.state.value as HighlightState.Pending
        assertEquals(Field, pending.event.id)

        assertTrue(controller.claim(pending.event.token))
        assertFalse(controller.claim(pending.event.token))
        controller.unclaim(pending.event.token)
        assertTrue(controller.claim(pending.event.token))

        // token + 1 differs from the pending token, so this clear must leave the state Pending.
        controller.clear(pending.event.token + 1)
        assertTrue(controller.state.value is HighlightState.Pending)
        controller.clear(pending.event.token)
        assertEquals(HighlightState.Idle, controller.state.value)
    }
}
