package com.jetbrains.toolbox.platform.actions

import com.jetbrains.app.os.Os
import java.awt.event.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.platform.actions.context.ActionContext

/** Names an action ("workspace.remove"); menus and shortcuts refer to actions by id. */
data class ActionId(val value: String) {
    override fun toString(): String = value
}

/** Groups actions that a menu shows together ("workspace.open-with"). */
data class ActionTag(val id: String)

/** Whether a menu item shows a check mark: on, off, or no check mark at all. */
enum class ActionToggle {
    ON, OFF, NONE;

    companion object {
        fun fromBoolean(value: Boolean?): ActionToggle = when (value) {
            true -> ON
            false -> OFF
            null -> NONE
        }
    }
}

/** Keyboard gestures the program's actions share, with their application-menu shortcut where there is one. */
enum class CommonTrigger(val menuShortcut: MenuShortcut?) {
    QuitApp(primary(KeyEvent.VK_Q)),
    ResetZoom(primary(KeyEvent.VK_0)),
    ZoomIn(primary(KeyEvent.VK_EQUALS)),
    ZoomOut(primary(KeyEvent.VK_MINUS)),
    WindowMinimize(primary(KeyEvent.VK_M)),
    WindowLeftHalf(null),
    WindowRightHalf(null),
    WindowTopHalf(null),
    WindowBottomHalf(null),
    WindowCenter(null),
    WindowFill(null),
    RemoveWorkspace(MenuShortcut(KeyEvent.VK_DELETE)),
    SectionHide(null),
}

/** The platform's primary modifier with [keyCode]: Cmd on macOS, Ctrl elsewhere. */
private fun primary(keyCode: Int): MenuShortcut =
    if (Os.isMac) MenuShortcut(keyCode, meta = true) else MenuShortcut(keyCode, ctrl = true)

/** What an action offers in a given context: nothing (hidden), a disabled entry, or an entry that runs [callback]. */
sealed class ActionPerform {
    /** What a menu shows for the action; none when it is hidden. */
    open val presentation: ActionPresentation? get() = null

    data object Hidden : ActionPerform()

    data class Disabled(override val presentation: ActionPresentation) : ActionPerform()

    data class Enabled(override val presentation: ActionPresentation, val callback: PerformScope.() -> Unit) : ActionPerform()
}

/** Runs what an action offers. */
interface ActionPerformer {
    fun perform(perform: ActionPerform, scope: CoroutineScope, context: ActionContext)

    companion object {
        /** Runs an enabled action's callback at once; hidden and disabled ones do nothing. */
        val Default: ActionPerformer = object : ActionPerformer {
            override fun perform(perform: ActionPerform, scope: CoroutineScope, context: ActionContext) {
                if (perform is ActionPerform.Enabled) perform.callback(PerformScope(context, scope))
            }
        }
    }
}

/** Reads what an action needs from its context: [getValue] or `requirement.value`. */
open class PresentationScope(val context: ActionContext) {
    fun <T : Any> getValue(requirement: Requirement.Required<T>): T =
        checkNotNull(context[requirement.key]) { "${requirement.key} is required but missing from the action context" }

    fun <T> getValue(requirement: Requirement.Optional<T>): T? = context[requirement.key]

    val <T : Any> Requirement.Required<T>.value: T @JvmName("requiredValue") get() = getValue(this)

    val <T> Requirement.Optional<T>.value: T? @JvmName("optionalValue") get() = getValue(this)
}

/** Where an action's callback runs: its context and a scope for work that outlives the click. */
class PerformScope(context: ActionContext, val coroutineScope: CoroutineScope) : PresentationScope(context) {
    fun launch(block: suspend CoroutineScope.() -> Unit) = coroutineScope.launch(block = block)
}
