package icons

/**
 * Holder of the gateway icon set; each icon is an extension property in icons.gateway.
 */
object Gateway
