package com.jetbrains.toolbox.rhizome

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import org.koin.dsl.module

/** The kernel's own entity types, registered with every kernel the program starts. */
val rhizomeModule = module {
  rhizomeEntity(WallClockEntity)
  rhizomeEntity(Retractor)
  rhizomeEntity(KitchenSinkTodoEntity)
}
