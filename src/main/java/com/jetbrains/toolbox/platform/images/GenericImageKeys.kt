/*
 * Names the program's general icons as ImageKey constants, each id being "generic/" followed by
 * the name in kebab case, and lists them for the icon overview. Alias properties return the very
 * same instances as their lowercase twins. allKeys collects every key by reflection over the
 * object's public getters, so a property added here shows up in the overview with no list to
 * update.
 */
package com.jetbrains.toolbox.platform.images

import com.jetbrains.toolbox.platform.image.ImageKey

/** The program's own general-purpose icons (actions, states, navigation). */
object GenericImageKeys {
    /**
     * ImageKey is a data class, so keys compare by id alone; the distinct step of imageKeysOf
     * relies on this to fold an alias and its original into one entry.
     */
    val add: ImageKey = ImageKey("generic/add")
    val arrowLeft: ImageKey = ImageKey("generic/arrow-left")
    val arrowRight: ImageKey = ImageKey("generic/arrow-right")
    val blog: ImageKey = ImageKey("generic/blog")
    val chatSend: ImageKey = ImageKey("generic/chat-send")
    val chatStop: ImageKey = ImageKey("generic/chat-stop")
    val checkmark: ImageKey = ImageKey("generic/checkmark")
    val chevronDown: ImageKey = ImageKey("generic/chevron-down")
    val chevronLeft: ImageKey = ImageKey("generic/chevron-left")
    val chevronRight: ImageKey = ImageKey("generic/chevron-right")
    val close: ImageKey = ImageKey("generic/close")
    val connectionActive: ImageKey = ImageKey("generic/connection-active")
    val connectionHibernated: ImageKey = ImageKey("generic/connection-hibernated")
    val contextHelp: ImageKey = ImageKey("generic/context-help")
    val copy: ImageKey = ImageKey("generic/copy")
    val cpu: ImageKey = ImageKey("generic/cpu")
    val delete: ImageKey = ImageKey("generic/delete")
    val documentation: ImageKey = ImageKey("generic/documentation")
    val download: ImageKey = ImageKey("generic/download")
    val error: ImageKey = ImageKey("generic/error")
    val externalLink: ImageKey = ImageKey("generic/external-link")
    val favorite: ImageKey = ImageKey("generic/favorite")
    val favoriteOutlined: ImageKey = ImageKey("generic/favorite-outlined")
    val feedback: ImageKey = ImageKey("generic/feedback")
    val gift: ImageKey = ImageKey("generic/gift")
    val global: ImageKey = ImageKey("generic/global")
    val hamburger: ImageKey = ImageKey("generic/hamburger")
    val home: ImageKey = ImageKey("generic/home")
    val information: ImageKey = ImageKey("generic/information")
    val issueTracker: ImageKey = ImageKey("generic/issue-tracker")
    val link: ImageKey = ImageKey("generic/link")
    val local: ImageKey = ImageKey("generic/local")
    val lock: ImageKey = ImageKey("generic/lock")
    val memory: ImageKey = ImageKey("generic/memory")
    val more: ImageKey = ImageKey("generic/more")
    val newChat: ImageKey = ImageKey("generic/new-chat")
    val offline: ImageKey = ImageKey("generic/offline")
    val panel: ImageKey = ImageKey("generic/panel")
    val plugin: ImageKey = ImageKey("generic/plugin")
    val rename: ImageKey = ImageKey("generic/rename")
    val restart: ImageKey = ImageKey("generic/restart")
    val running: ImageKey = ImageKey("generic/running")
    val search: ImageKey = ImageKey("generic/search")
    val settings: ImageKey = ImageKey("generic/settings")
    val sidebar: ImageKey = ImageKey("generic/sidebar")
    val sidebarCollapsed: ImageKey = ImageKey("generic/sidebar-collapsed")
    val update: ImageKey = ImageKey("generic/update")
    val warning: ImageKey = ImageKey("generic/warning")
    val whatsNew: ImageKey = ImageKey("generic/whats-new")
    val wideWindow: ImageKey = ImageKey("generic/wide-window")
    val CollapseArrow: ImageKey = ImageKey("generic/collapse-arrow")
    val ExpandArrow: ImageKey = ImageKey("generic/expand-arrow")
    val Eye: ImageKey = ImageKey("generic/eye")
    val EyeClosed: ImageKey = ImageKey("generic/eye-closed")
    val Folder: ImageKey = ImageKey("generic/folder")

    // The same keys under the capitalised names some screens use.
    val Add: ImageKey @JvmName("getAddAlias") get() = add
    val Checkmark: ImageKey @JvmName("getCheckmarkAlias") get() = checkmark
    val Close: ImageKey @JvmName("getCloseAlias") get() = close
    val Copy: ImageKey @JvmName("getCopyAlias") get() = copy
    val Delete: ImageKey @JvmName("getDeleteAlias") get() = delete
    val Global: ImageKey @JvmName("getGlobalAlias") get() = global
    val Lock: ImageKey @JvmName("getLockAlias") get() = lock
    val Warning: ImageKey @JvmName("getWarningAlias") get() = warning
}

/**
 * Uses reflection rather than a written list: imageKeysOf keeps the object's parameterless methods
 * returning ImageKey, invokes them and drops duplicates, so the eight aliases add nothing. The
 * order of the result follows Class.getMethods, which Java leaves unspecified.
 */
fun GenericImageKeys.allKeys(): List<ImageKey> = imageKeysOf(this)

/** Every [ImageKey] property of a keys object, for the icon overview. */
internal fun imageKeysOf(keys: Any): List<ImageKey> =
    keys.javaClass.methods.filter { it.parameterCount == 0 && it.returnType == ImageKey::class.java }
        .mapNotNull { it.invoke(keys) as? ImageKey }.distinct()
