package com.jetbrains.toolbox.feedjet

import com.jetbrains.toolbox.protocolhandler.protocolHandler
import org.koin.dsl.module

/** jetbrains://toolbox/feedjet links: install a build from an internal feed (internal accounts only). */
val feedjetModule = module {
    protocolHandler { FeedjetManager(get(), get(), get(), get(), get(), get(), get()) }
}
