/*
 * Keeps one shared composable lambda that draws the installed-tool settings view,
 * InstalledToolMeta, for a given InstalledToolMetaViewModel. The lambda is built once in a static
 * field and handed out through a getter, so each caller gets the same instance rather than a new
 * one per composition.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jetbrains.toolbox.ui.components.layout.views.ViewScope;
import com.jetbrains.toolbox.ui.views.tools.installed.SettingsKt;
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;

public final class ComposableSingletons$InstalledToolMetaRendererKt {
   @NotNull
   public static final ComposableSingletons$InstalledToolMetaRendererKt INSTANCE = new ComposableSingletons$InstalledToolMetaRendererKt();
   /**
    * composableLambdaInstance wraps the body under the key -1473797262, which is the same key
    * reported to traceEventStart below; the Function3 adapter casts the view model, composer and
    * boxed change mask before calling the body.
    */
   @NotNull
   private static Function3<InstalledToolMetaViewModel, Composer, Integer, Unit> _lambda$_1473797262 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1473797262,
         false,
         (Function3) (viewModel, composer, changed) -> lambda__1473797262$lambda$0((InstalledToolMetaViewModel) viewModel,
         (Composer) composer, (Integer) changed));

   @NotNull
   public final Function3<InstalledToolMetaViewModel, Composer, Integer, Unit> getLambda$_1473797262$ui() {
      return _lambda$_1473797262;
   }

   private static final Unit lambda__1473797262$lambda$0(InstalledToolMetaViewModel viewModel, Composer $composer,
         int $changed) {
      // Attaches a source position string to the current composition group so tools can map it
      // back to the renderer.
      ComposerKt.sourceInformation($composer, "CN(viewModel)31@1402L28:InstalledToolMetaRenderer.kt#1ooioa");
      // Tracing work is done only while a trace is running, and the start here is paired with the
      // end below.
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventStart(-1473797262, $changed, -1,
               "com.jetbrains.toolbox.ui.components.layout.views.renderers.ComposableSingletons$InstalledToolMetaRendererKt.lambda$-1473797262.<anonymous> (InstalledToolMetaRenderer.kt:31)");
      }
      // The change mask is shifted left by 3, kept under mask 0x70 and ORed with 6; for example
      // $changed 2 gives 2<<3 = 0x10, then 0x10 & 0x70 = 0x10, then 0x10 | 6 = 0x16, which is 22.
      SettingsKt.InstalledToolMeta(ViewScope.INSTANCE, viewModel, $composer, 6 | 0x70 & $changed << 3);
      if (ComposerKt.isTraceInProgress()) {
         ComposerKt.traceEventEnd();
      }
      // The body returns Unit because Function3 needs a return value.
      return Unit.INSTANCE;
   }
}
