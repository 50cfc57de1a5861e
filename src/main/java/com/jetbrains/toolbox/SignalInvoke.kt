/*
 * Lets a Signal<Unit> fire as `signal()` instead of `signal(Unit)`.
 */
package com.jetbrains.toolbox

suspend operator fun Signal<Unit>.invoke() {
    invoke(Unit)
}
