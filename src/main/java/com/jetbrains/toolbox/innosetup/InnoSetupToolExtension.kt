/*
 * A marker extension with no fields, stored under the serial name "inno-setup".
 */
package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("inno-setup")
class InnoSetupToolExtension : ToolExtension
