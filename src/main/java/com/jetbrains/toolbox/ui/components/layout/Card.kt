/*
 * Builds a large list-style card by passing slot lambdas to Item with size L. The caller's name
 * and optional action go in the title row under a 16sp medium body1 text style, and the
 * description and optional links go in a padded column beneath. Icon, modifier and padding are
 * passed straight through.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.layout.VSpacer

@Composable
fun Card(
    name: @Composable RowScope.() -> Unit,
    description: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    icon: @Composable ((Dp) -> Unit)? = null,
    action: @Composable (RowScope.() -> Unit)? = null,
    links: @Composable (ColumnScope.() -> Unit)? = null,
) {

    Item(
        size = ItemSize.L,
        titleRow = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.body1.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium)
            ) {
                Row(
                    modifier = Modifier.padding(start = getUnit(1), top = 1.dp).weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    name()
                }

                // The action gets the title row's RowScope receiver. When it is null, nothing is
                // added and the name row fills the whole width.
                action?.invoke(this)
            }
        },
        modifier = modifier,
        contentPadding = contentPadding,
        icon = icon,
        description = {
           Column(
               Modifier.padding(start = getUnit(1), top = getUnit(0.5)),
               verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start,
           ) {
               Row(
                   horizontalArrangement = Arrangement.Start,
                   verticalAlignment = Alignment.Top,
               ) {
                   description()
               }

               // The spacer is inside this check so that a card without links ends directly after
               // the description, with no empty gap below it.
               if (links != null) {
                   VSpacer(getUnit(1.5))

                   links()
               }
           }
        },
    )
}
