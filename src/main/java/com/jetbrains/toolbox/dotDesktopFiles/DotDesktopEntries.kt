package com.jetbrains.toolbox.dotDesktopFiles

import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path

/** Keys of the Desktop Entry Specification that the program writes. */
enum class StandardDotDesktopFileEntries(val entryName: String) {
  NAME("Name"),
  EXEC("Exec"),
  VERSION("Version"),
  TYPE("Type"),
  CATEGORIES("Categories"),
  TERMINAL("Terminal"),
  ICON("Icon"),
  COMMENT("Comment"),
  STARTUP_WM_CLASS("StartupWMClass"),
}

/** The program's own keys (X- prefixed, as the specification asks), to find its icon files again. */
enum class CustomDotDesktopFileEntries(val entryName: String) {
  /** The icon's copy in the user's icon theme. */
  APP_CACHED_ICON_PATH("X-App-Cached-Icon-Path"),

  /** The icon theme folder whose cache has to be updated when the icon changes. */
  APP_ICON_SYSTEM_CACHE_LOCATION("X-App-Icon-System-Cache-Location"),

  /** The icon's name in the program's own icon folder. */
  ICON_NAME_BEFORE_SANITIZATION("X-Icon-Name-Before-Sanitization"),
}

/** The user's hicolor icon theme, where .desktop files find icons by name. */
class SystemCachedDotIconsLocation(wellKnownPaths: WellKnownPaths) {
  val userSpecificStandardIconsThemeLocation: Path = wellKnownPaths.dataHome / "icons" / "hicolor"

  val scalableIconsLocation: Path = userSpecificStandardIconsThemeLocation / "scalable" / "apps"
}

fun FileSystem.ensureCacheLocation(location: Path) = createDirectories(location)
