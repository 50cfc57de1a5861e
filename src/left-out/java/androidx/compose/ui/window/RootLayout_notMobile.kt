/*
 * Gives every Density receiver a platformOffset of IntOffset.Zero, shifting nothing.
 */
package androidx.compose.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

@Composable
fun Density.platformOffset(): IntOffset = IntOffset.Zero
