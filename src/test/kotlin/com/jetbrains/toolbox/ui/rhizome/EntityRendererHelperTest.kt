/*
 * Registers a renderer for one entity type in a Koin module and checks that the helper returns
 * that exact instance for it, a different renderer for an unregistered type, and null for an
 * unknown string key.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlin.test.Test
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class EntityRendererHelperTest {
  private val contentRenderer = object : EntityRenderer<KitchenSinkRhizomeContentEntity> {
    @Composable
    override fun render(entity: KitchenSinkRhizomeContentEntity, modifier: Modifier) {
    }
  }

  @Test
  fun `an entity type gets the renderer its module registered, others the placeholder`() {
    val koin = koinApplication {
      modules(module { entityRenderer<KitchenSinkRhizomeContentEntity> { contentRenderer } })
    }.koin
    val helper = EntityRendererHelper(koin)

    assertSame(contentRenderer, helper.getRenderer(KitchenSinkRhizomeContentEntity::class))
    // The check is only that this isn't the registered renderer, not which renderer comes back.
    assertNotSame<Any>(contentRenderer, helper.getRenderer(KitchenSinkTabEntity::class))
    assertNull(helper.getOrNull("no-such-screen"))
  }
}
