/*
 * Plain holder for an ordered list of tray menu items.
 */
package com.jetbrains.toolbox.desktop.tray

class Menu(val items: List<MenuItem>)
