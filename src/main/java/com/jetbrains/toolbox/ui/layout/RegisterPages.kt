package com.jetbrains.toolbox.ui.layout

import com.jetbrains.toolbox.ui.layout.registry.PageEntity
import com.jetbrains.toolbox.ui.layout.spec.PageSpec
import fleet.kernel.change
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// Registers every spec as a PageEntity in one change.
/// after the batch change completes, PageEntity(s) are live in the DB.
fun CoroutineScope.registerPages(specs: List<PageSpec>) {
    // Returns before any page is registered; the launched coroutine applies every spec inside a
    // single change.
    launch(CoroutineName("page-registration")) {
        change {
            for (spec in specs) {
                PageEntity.register(spec)
            }
        }
    }
}
