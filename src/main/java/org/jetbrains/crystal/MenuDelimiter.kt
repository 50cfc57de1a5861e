package org.jetbrains.crystal

/**
 * Represents a delimiter in a menu that can be used to separate visually.
 */
public class MenuDelimiter : MenuItem(isDelimiter = true, onClick = null, content = {}), Delimiter
