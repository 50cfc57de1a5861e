/*
 * A zero-argument callable bound to an InstallToolViewModelImpl receiver; invoking it casts the
 * receiver and calls its cancel method.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import kotlin.jvm.internal.FunctionReferenceImpl

private class ProposeInstallFooterCancel(receiver: Any) : FunctionReferenceImpl(0, receiver, InstallToolViewModelImpl::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
	override fun invoke() = (this.receiver as InstallToolViewModelImpl).cancel()
}
