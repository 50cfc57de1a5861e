/*
 * Wraps the crystal dialog so that each dialog gets a one-dp border in the dialog shape, drawn in
 * borderColor. The color defaults come from DialogColors and are read during composition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Dialog as CrystalDialog

/**
 * The border is chained before the caller's modifier, so it sits at the outer bounds and any
 * caller padding applies inside it. Arguments are passed by position, so they follow
 * CrystalDialog's parameter order, not this one. Here the middle button comes before the dismiss
 * button.
 */
@Composable
@Suppress("LongParameterList")
fun Dialog(
  primaryButton: String,
  onPrimaryAction: (EventGenerator) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  danger: Boolean = false,
  backgroundColor: Color = DialogColors.background,
  contentColor: Color = DialogColors.content,
  skrimColor: Color = DialogColors.skrim,
  borderColor: Color = DialogColors.border,
  dismissButton: String? = null,
  onDismissAction: (EventGenerator) -> Unit = {},
  middleButton: String? = null,
  onMiddleAction: (EventGenerator) -> Unit = {},
  titleContent: (@Composable () -> Unit)? = null,
  footerContent: (@Composable () -> Unit)? = null,
  content: @Composable () -> Unit,
) =
  CrystalDialog(
    primaryButton,
    onPrimaryAction,
    Modifier.border(1.dp, borderColor, DialogShape()).then(modifier),
    enabled,
    danger,
    backgroundColor,
    contentColor,
    skrimColor,
    middleButton,
    onMiddleAction,
    dismissButton,
    onDismissAction,
    titleContent,
    footerContent,
    content,
  )
