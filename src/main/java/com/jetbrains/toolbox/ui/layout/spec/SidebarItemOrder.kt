package com.jetbrains.toolbox.ui.layout.spec

/**
 * Sort order for sidebar items, controlling where an item appears within its group.
 */
interface SidebarItemOrder
