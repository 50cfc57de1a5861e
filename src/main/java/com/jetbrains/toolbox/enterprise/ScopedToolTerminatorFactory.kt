package com.jetbrains.toolbox.enterprise

import org.koin.core.scope.Scope

class ScopedToolTerminatorFactory(private val scope: Scope) : EnterpriseToolTerminatorFactory {
    override fun createToolTerminator(
        updates: EnterpriseToolUpdates,
        targetFrontendProcess: Boolean,
    ): EnterpriseToolTerminator {
        // Only the restarter qualifier differs between the branches. The other two arguments are
        // resolved by type from the same scope.
        return if (targetFrontendProcess) {
            EnterpriseToolTerminator(
                scope.get<EnterpriseIntelliJToolRestarter>(qualifier = frontend),
                scope.get(),
                scope.get(),
                updates,
            )
        } else {
            EnterpriseToolTerminator(
                scope.get<EnterpriseIntelliJToolRestarter>(qualifier = general),
                scope.get(),
                scope.get(),
                updates,
            )
        }
    }
}
