/*
 * Round-trips both tab types, the Fill object and a Basic type carrying padding, through JSON with
 * the type's generated serializer and expects equal values back.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class KitchenSinkTabEntityTest {
  @Test
  fun `a tab's type, the default fill or a basic one with padding, is stored and read back`() {
    val serializer = KitchenSinkTabEntity.Type.serializer()
    for (type in listOf(KitchenSinkTabEntity.Type.Fill, KitchenSinkTabEntity.Type.Basic(PaddingValues(8.dp, 4.dp)))) {
      assertEquals(type, Json.decodeFromString(serializer, Json.encodeToString(serializer, type)))
    }
  }
}
