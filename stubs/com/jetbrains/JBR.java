// Stand-in for the extension API of the JetBrains Runtime. This JDK is not that runtime, so every
// extension reports itself unavailable and the program keeps the system window decorations.
package com.jetbrains;

import java.awt.Window;

public final class JBR {
    private JBR() {
    }

    public static boolean isAvailable() {
        return false;
    }

    public static boolean isWindowDecorationsSupported() {
        return false;
    }

    /** The window decorations extension, or null where the runtime has none (always here). */
    public static WindowDecorations getWindowDecorations() {
        return null;
    }

    public static boolean isRoundedCornersManagerSupported() {
        return false;
    }

    /** The rounded corners extension, or null where the runtime has none (always here). */
    public static RoundedCornersManager getRoundedCornersManager() {
        return null;
    }

    public interface RoundedCornersManager {
        void setRoundedCorners(Window window, Object params);
    }
}
