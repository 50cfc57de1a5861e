/*
 * Small helpers that join annotated strings, wait until a point in time, and fade annotated text
 * by scaling colour alpha.
 */
package com.jetbrains.toolbox.markdown.utils

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

fun List<AnnotatedString>.join() = buildAnnotatedString { this@join.forEach { append( it ) } }

suspend fun CoroutineScope.delayUntil(instant: Instant?) {
    // A null or past instant returns at once without waiting.
    if (instant == null) return
    val delay = instant - Clock.System.now()
    if (delay.isNegative()) return
    delay(delay)
}

val Instant.delayUntilThisPoint : Duration
    get() = (this - Clock.System.now()).coerceIn(Duration.ZERO,Duration.INFINITE)

/**
 * Only span styles are faded and paragraph styles are kept as they are. For example, f = 0.5 turns
 * alpha 0.8 into 0.4.
 */
fun AnnotatedString.transparency(f: Float) = AnnotatedString(
    this.text,
    spanStyles.map { it.copy(item = it.item.copy( color = it.item.color.copy( alpha = it.item.color.alpha * f ), background = it.item.background.copy( alpha = it.item.background.alpha * f ), )) },
    paragraphStyles
)
