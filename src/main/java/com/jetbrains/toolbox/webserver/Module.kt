/*
 * Registers a Koin singleton that builds the Webserver from the container's ToolManager,
 * AvailableToolsFacade, UIGlobalState and every WebserverExtension. When the container closes the
 * module, the server is closed too.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.embeddedServerPort
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.koin.core.module.Module
import org.koin.dsl.module
import org.koin.dsl.onClose
import org.tinylog.kotlin.Logger

/**
 * Being a getter, each access builds a new Module instance rather than returning a shared one.
 */
val webserverModule: Module
  get() = module {
    single<Webserver> {
      val manager = get<ToolManager>()
      val facade = get<AvailableToolsFacade>()
      val state = get<UIGlobalState>()
      // test access uses its own rate limit settings
      val limiter = if (!isTbeTestAccessEnabled()) {
        SimpleRateLimiter()
      } else {
        // Under test access the limit is 1000 requests per 5-second interval, while the normal
        // branch keeps the limiter's constructor defaults.
        SimpleRateLimiter(interval = 5.toDuration(DurationUnit.SECONDS), maxRequests = 1000)
      }
      // With no registered extensions, getAll yields an empty list, so the server starts without
      // any.
      val extensions = getAll<WebserverExtension>()
      WebserverImpl(manager, facade, state, limiter, embeddedServerPort, extensions)
    } onClose { webServer ->
      // A container closed before anything asked for the server hands in null
      Logger.debug("Stopping Webserver ...")
      (webServer as WebserverImpl?)?.close()
    }
  }
