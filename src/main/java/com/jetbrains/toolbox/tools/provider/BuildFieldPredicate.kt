package com.jetbrains.toolbox.tools.provider

/**
 * A predicate that may stand in [BuildPredicate.And].
 */
sealed interface BuildFieldPredicate : BuildPredicate

/**
 * A single test on one field; only these may be negated with [BuildPredicate.Not].
 */
sealed interface BuildAtomicPredicate : BuildFieldPredicate
