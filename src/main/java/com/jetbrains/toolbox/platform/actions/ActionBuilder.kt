/*
 * Collects an action's definition through a DSL and turns it into an Action. buildAction creates
 * the builder with a default presentation, runs the caller's block on it, then calls build. build
 * wraps the presenter block so that each presentation runs it in a fresh PresenterScope and yields
 * Hidden, Enabled with the callback, or Disabled. Each built action's id is also recorded under
 * its tags in a shared map that actionItemsByTag reads.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.image.internal.ImageId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ActionBuilder internal constructor(
    private val id: ActionId,
    private val defaultPresentation: ActionPresentation,
    private var shortcut: MenuShortcut?,
) {
    private val tags: MutableSet<ActionTag> = mutableSetOf()
    /**
     * Stays true unless ShortcutBuilder.disableDirectShortcuts is called.
     */
    private var directShortcuts = true

    /** Binds the action to a shared gesture; the gesture's menu shortcut becomes the action's. */
    fun shortcut(trigger: CommonTrigger) {
        // Overwrites any shortcut passed to buildAction; a later call replaces this one.
        shortcut = trigger.menuShortcut
    }

    inner class ShortcutBuilder {
        fun bind(trigger: CommonTrigger) = shortcut(trigger)

        /** Keeps the shortcut in the application menu only, not as a key binding inside windows. */
        fun disableDirectShortcuts() {
            directShortcuts = false
        }
    }

    fun shortcutBuilder(block: ShortcutBuilder.() -> Unit) {
        ShortcutBuilder().block()
    }

    fun tags(vararg tags: ActionTag) {
        this.tags += tags
    }

    /** An action that is always offered and runs [block]. */
    fun callback(block: PerformScope.() -> Unit) {
        // callback and dynamic both write the same presenter block, so whichever is called last
        // wins.
        presenterBlock = { callback(block) }
    }

    fun <T> optional(key: DataKey<T>): Requirement.Optional<T> {
        optionals.add(key)
        return Requirement.Optional(key)
    }

    private var presenterBlock: (PresenterScope.() -> Unit)? = null
    private val requirements: MutableSet<DataKey<*>> = mutableSetOf()
    private val optionals: MutableSet<DataKey<*>> = mutableSetOf()

    fun dynamic(block: PresenterScope.() -> Unit) {
        presenterBlock = block
    }

    /**
     * Keys gathered here make Action.present return Hidden, before the presenter block runs,
     * whenever the context lacks any of them.
     */
    fun <T : Any> required(key: DataKey<T>): Requirement.Required<T> {
        requirements.add(key)
        return Requirement.Required(key)
    }


    /**
     * Each call appends the new id under every one of its tags. Building the same action twice
     * therefore lists its id twice, and actionItemsByTag removes the repeats with distinct.
     */
    internal fun build(): Action {
        // Throws IllegalStateException if neither callback nor dynamic was called.
        val presenterBlock = checkNotNull(presenterBlock) {
            "Action must have either callback {} or dynamic {}"
        }
        return Action(
            id = id,
            requirements = requirements.toSet(),
            optionals = optionals.toSet(),
            defaultPresentation = defaultPresentation,
            shortcut = shortcut,
            presenter = presenter@{ context ->
                val presenterScope = PresenterScope(defaultPresentation, context).apply(presenterBlock)
                if (presenterScope.hidden) return@presenter ActionPerform.Hidden
                val callback = presenterScope.callback
                // The action is enabled only if the block set a callback and left enabled true.
                // For example, a callback with enabled false gives Disabled.
                val actionEnabled = callback != null && presenterScope.enabled
                // The copy makes the shown enabled flag match what is actually offered, overriding
                // whatever the scope set.
                val presentation = presenterScope.presentation.copy(enabled = actionEnabled)
                if (actionEnabled) {
                    ActionPerform.Enabled(presentation, callback)
                } else {
                    ActionPerform.Disabled(presentation)
                }
            },
            tags = tags.toSet(),
            directShortcuts = directShortcuts,
        ).also { action -> tags.forEach { actionsByTag.getOrPut(it) { CopyOnWriteArrayList() } += action.id } }
    }
}

fun buildAction(
    id: ActionId,
    name: LocalizableString,
    icon: ImageId? = null,
    shortcut: MenuShortcut? = null,
    block: ActionBuilder.() -> Unit,
): Action {
    val builder = ActionBuilder(
        id = id,
        defaultPresentation = ActionPresentation(name = name, icon = icon),
        shortcut = shortcut,
    )
    // build has to run after the block, because it copies the collected sets at that moment.
    return builder.apply(block).build()
}

/** Ids of the built actions by tag, in the order they were built. */
private val actionsByTag = ConcurrentHashMap<ActionTag, MutableList<ActionId>>()

/** Menu entries for every action built with [tag]. */
fun actionItemsByTag(tag: ActionTag): List<ActionItem> = actionsByTag[tag].orEmpty().distinct().map { ActionItem.Item(it) }
