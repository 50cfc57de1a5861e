/*
 * Registers the five Patronus entity types with Koin, along with the PatronusUpdater singleton
 * that fills them.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/**
 * Each entity type is bound as EntityType<*> under the qualifier of its own companion class, so
 * the five bindings of the same type stay distinct.
 */
val patronusModule: Module = module {
    single<EntityType<*>>(TypeQualifier(PatronusStateEntity.Companion::class)) { PatronusStateEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotEntity.Companion::class)) { PatronusRobotEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckEntity.Companion::class)) { PatronusRobotCheckEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckAttemptEntity.Companion::class)) { PatronusRobotCheckAttemptEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckAttemptFailedTestEntity.Companion::class)) { PatronusRobotCheckAttemptFailedTestEntity }

    // PatronusUpdater starts its refresh loop in its constructor, so the loop begins when Koin
    // first creates this single.
    single { PatronusUpdater(get<HttpClient>(), get<AccountManager>(), get<CoroutineScope>()) }
}
