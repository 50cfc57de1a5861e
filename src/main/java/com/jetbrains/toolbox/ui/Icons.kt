/*
 * Loads toolbox.png through the context class loader on first access to appIcon, and keeps the
 * image, or null, for every later access.
 */
package com.jetbrains.toolbox.ui

import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.tinylog.kotlin.Logger

object Icons {
  val appIcon: BufferedImage? by lazy {
    try {
      Thread.currentThread().getContextClassLoader().getResourceAsStream("toolbox.png")?.use { stream ->
        return@lazy ImageIO.read(stream)
      }
    }
    catch (t: Throwable) {
      // A read failure is logged and gives null, and a missing resource gives null without
      // logging.
      Logger.error(t)
    }
    return@lazy null
  }
}
