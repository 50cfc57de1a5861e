/*
 * Holds a single reusable composable lambda that draws the LeftoverIDEDirectories view for a
 * LeftoverIDEDirectoriesViewModel. The static field is filled when the class loads, and the getter
 * returns that same object every time, so recompositions that use it do not allocate a new lambda.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jetbrains.toolbox.ui.components.layout.views.ViewScope;
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectoriesKt;
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

public final class ComposableSingletons$LeftoverIDEDirectoriesRendererKt {
   @NotNull
   public static final ComposableSingletons$LeftoverIDEDirectoriesRendererKt INSTANCE = new ComposableSingletons$LeftoverIDEDirectoriesRendererKt();
   /**
    * The lambda is registered under key -1085487740, the same value passed to traceEventStart, and
    * the adapter turns the boxed Integer change mask into the int the body expects.
    */
   @NotNull
   private static Function3<LeftoverIDEDirectoriesViewModel, Composer, Integer, Unit> _lambda$_1085487740 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1085487740,
         false,
         (Function3) (viewModel, composer, changed) -> lambda__1085487740$lambda$0((LeftoverIDEDirectoriesViewModel) viewModel,
         (Composer) composer, (Integer) changed));

   @NotNull
   public final Function3<LeftoverIDEDirectoriesViewModel, Composer, Integer, Unit> getLambda$_1085487740$ui() {
      return _lambda$_1085487740;
   }

   private static final Unit lambda__1085487740$lambda$0(LeftoverIDEDirectoriesViewModel viewModel, Composer $composer,
         int $changed) {
      // Records where this body sits in the renderer source so the composition group can be
      // located by tooling.
      ComposerKt.sourceInformation($composer, "CN(viewModel)30@1300L33:LeftoverIDEDirectoriesRenderer.kt#1ooioa");
      // When no trace is active, both trace calls are skipped and only the drawing call runs.
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventStart(-1085487740, $changed, -1,
               "com.jetbrains.toolbox.ui.components.layout.views.renderers.ComposableSingletons$LeftoverIDEDirectoriesRendererKt.lambda$-1085487740.<anonymous> (LeftoverIDEDirectoriesRenderer.kt:30)");
      }
      // The mask is built from the caller's change bits: $changed 4 gives 4<<3 = 0x20, and 0x20 &
      // 0x70 = 0x20; ORing with 6 gives 0x26, which is 38.
      LeftoverIDEDirectoriesKt.LeftoverIDEDirectories(ViewScope.INSTANCE, viewModel, $composer,
            6 | 0x70 & $changed << 3);
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventEnd();
      }
      return Unit.INSTANCE;
   }
}
