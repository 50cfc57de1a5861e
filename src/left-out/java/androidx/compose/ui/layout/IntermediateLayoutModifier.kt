package androidx.compose.ui.layout

/**
 * A [LayoutModifier] marker for modifiers that take part in intermediate layout.
 */
interface IntermediateLayoutModifier : LayoutModifier
