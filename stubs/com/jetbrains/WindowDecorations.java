// Stand-in for the window decorations extension of the JetBrains Runtime: custom title bars drawn by
// the application. Never available here (JBR.getWindowDecorations() gives null).
package com.jetbrains;

import java.awt.Dialog;
import java.awt.Frame;

public interface WindowDecorations {
    void setCustomTitleBar(Frame frame, CustomTitleBar titleBar);

    void setCustomTitleBar(Dialog dialog, CustomTitleBar titleBar);

    CustomTitleBar createCustomTitleBar();

    interface CustomTitleBar {
        float getHeight();

        void setHeight(float height);

        /** The room the system's window controls take at the left and right ends. */
        float getLeftInset();

        float getRightInset();

        /** Whether the pointer over the title bar goes to the native title bar (false) or the client (true). */
        void forceHitTest(boolean client);
    }
}
