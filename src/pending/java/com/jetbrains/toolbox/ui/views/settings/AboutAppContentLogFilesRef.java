/*
 * Adapts a SettingsViewModel.About instance into a zero-argument Kotlin function that calls its
 * onShowLogFilesClick.
 */
package com.jetbrains.toolbox.ui.views.settings;

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to SettingsViewModel.About.onShowLogFilesClick
final class AboutAppContentLogFilesRef extends FunctionReferenceImpl implements Function0<Unit> {
    AboutAppContentLogFilesRef(Object obj) {
        // Records arity 0, the bound receiver, the owner class, and the target's name and JVM
        // signature, which the reference reports about itself.
        super(0, obj, SettingsViewModel.About.class, "onShowLogFilesClick", "onShowLogFilesClick()V", 0);
    }

    /**
     * The cast fails with ClassCastException if the constructor was given anything other than an
     * About.
     */
    @Override
    public final Unit invoke() {
        ((SettingsViewModel.About) this.receiver).onShowLogFilesClick();
        return Unit.INSTANCE;
    }
}
