/*
 * Declares SelfArgs as an empty class with no members or state.
 */
package com.jetbrains.toolbox

class SelfArgs
