package com.jetbrains.toolbox.win32

import com.sun.jna.WString

fun win32ShowNotification(
    title: String,
    message: String
) {
    // Messages longer than 255 characters are cut and end with an ellipsis
    val truncatedMessage = if (message.length > 255) {
        // 252 characters plus "..." keep the result at exactly 255, so a 300-character message
        // becomes 252 + 3.
        message.substring(0, 252) + "..."
    } else {
        message
    }

    val titleWString = WString(title)
    val messageWString = WString(truncatedMessage)
    Win32InteropLibrary.getInstance().showNotification(titleWString, messageWString)
}
