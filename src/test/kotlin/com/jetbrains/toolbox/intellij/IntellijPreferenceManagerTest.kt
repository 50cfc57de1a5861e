/*
 * Checks that a region set through one preference manager is read back by a new one, so the value
 * is stored outside the instance; the old region is put back afterwards. Each update runs in its
 * own coroutineScope, which waits for the manager's coroutines before the next read.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.i18n.UIRegion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class IntellijPreferenceManagerTest {
    @Test
    fun `a changed region is kept in the preferences the IDEs read`() = runBlocking {
        val before = IntellijPreferenceManager(this).region.value
        coroutineScope { IntellijPreferenceManager(this).updateRegion(UIRegion.EUROPE) }
        assertEquals(UIRegion.EUROPE, IntellijPreferenceManager(this).region.value)
        coroutineScope { IntellijPreferenceManager(this).updateRegion(before) }
    }
}
