/*
 * Runs block under the owner's snapshot observer, creating and caching the node's
 * ModifierNodeOwnerScope on first use so that reads are tracked per node.
 */
package androidx.compose.ui.node

import androidx.compose.ui.Modifier

@Suppress("ModifierInspectorInfo")
fun <T> T.observeReads(block: () -> Unit) where T : Modifier.Node, T : ObserverNode {
    val ownerScope = ownerScope ?: ModifierNodeOwnerScope(this).also { ownerScope = it }
    val snapshotObserver = requireOwner().snapshotObserver
    snapshotObserver.observeReads(ownerScope, ModifierNodeOwnerScope.onObserveReadsChanged, block)
}
