package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.desktop.window.WindowId

/** The chat dialog that a quick chat opens into. */
val chatDialogId = WindowId("AiChatDialog")

/** The quick chat popup shown by the global hotkey. */
val quickChatPopupId = WindowId("AiChatQuickPopup")
