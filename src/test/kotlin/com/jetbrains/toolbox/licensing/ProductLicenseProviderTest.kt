package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdByTool
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import fleet.kernel.change
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock

class ProductLicenseProviderTest {
  @Test
  fun `a free non-commercial licence is listed by its name`() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val kernel = initializeKernel(scope, false, listOf(LicenseInfoEntity), Files.createTempDirectory("licences"))
      val kernelScope = CoroutineScope(scope.coroutineContext + kernel)
      val tools = fake<AvailableToolsFacade> { _, _ -> error("not read by the licence aggregate") }
      val subscriptions = object : AvailableSubscriptionsProvider { override val state = MutableStateFlow(emptyList<com.jetbrains.toolbox.tools.model.subscription.Subscription>()) }
      val licences = LicenseInfoProviderImpl(emptyList(), tools, subscriptions, Clock.System, kernelScope)
      val provider = ProductLicenseProviderImpl(licences, Clock.System, kernelScope)

      runBlocking(kernel) { change { LicenseInfoEntity.new(NCLicenseInfo(listOf(ProductIdByTool(ToolId("IDEA-C"))))) } }
      val state = runBlocking { withTimeout(10.seconds) { provider.state.first { it.list.isNotEmpty() } } }

      assertEquals(listOf("Free for non-commercial use"), state.list.map { it.displayName })
    } finally {
      scope.cancel()
    }
  }
}
