/*
 * Keeps one shared row-scoped composable lambda that draws the shell-scripts-disabled label, so
 * callers reuse the same instance instead of building a new one on each composition. The lambda is
 * created once in a static field, keyed by the same integer that its trace events use, and is
 * handed out through the getter on the singleton INSTANCE.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ComposableSingletons$ShellScriptNameFieldKt {
    @NotNull
    public static final ComposableSingletons$ShellScriptNameFieldKt INSTANCE = new ComposableSingletons$ShellScriptNameFieldKt();

    @NotNull
    private static Function3<RowScope, Composer, Integer, Unit> lambda$617614740 = (Function3) ComposableLambdaKt.composableLambdaInstance(617614740, false, new Function3<RowScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
            // Unboxes the change flags and forwards them to the primitive overload, which does the
            // real work.
            invoke(rowScope, composer, num.intValue());
            return Unit.INSTANCE;
        }

        public final void invoke(RowScope $this$Field, Composer composer, int i) {
            Intrinsics.checkNotNullParameter($this$Field, "$this$Field");
            // Bits 0x11 of the flags decide whether to skip. With i = 16 the masked value equals
            // 16, so nothing changed and the composer may skip. With i = 0 or 17 the body runs.
            if (composer.shouldExecute((i & 0x11) != 16, i & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(617614740, i, -1, "com.jetbrains.toolbox.ui.views.tools.installed.components.ComposableSingletons$ShellScriptNameFieldKt.lambda$617614740.<anonymous> (ShellScriptNameField.kt:101)");
                }
                ShellScriptNameFieldKt.ShellScriptsDisabledLabel(composer, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                    return;
                }
                return;
            }
            // When skipped, this jumps past the group so the label drawn earlier stays in place.
            composer.skipToGroupEnd();
        }
    });

    @NotNull
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$617614740$toolbox_ui() {
        return lambda$617614740;
    }
}
