/*
 * Koin module that starts notification management when the container starts and registers the two
 * notification entity types as qualified singletons.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val notificationsModule = module {
    // createdAtStart runs the three managers at container start, not on first lookup; the stored
    // singleton is the value of the last call.
    single(createdAtStart = true) {
        manageNotifications(get<CoroutineScope>(), get())
        manageOkCancelNotifications(get<CoroutineScope>())
        showOnlyOneNotification(get<CoroutineScope>())
    }
    // Each binding is keyed by its companion class so the two EntityType singletons stay distinct
    // under JVM generic erasure.
    single<EntityType<NotificationEntity>>(qualifier = TypeQualifier(NotificationEntity.Companion::class), createdAtStart = false) { NotificationEntity }
    single<EntityType<NotificationOkCancelHandleEntity>>(qualifier = TypeQualifier(NotificationOkCancelHandleEntity.Companion::class), createdAtStart = false) { NotificationOkCancelHandleEntity }
}
