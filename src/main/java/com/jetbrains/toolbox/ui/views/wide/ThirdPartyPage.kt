/*
 * Renders the third-party software page: a scrollable page chrome whose header shows a translated
 * title and whose body lists the given libraries.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.ThirdPartySoftwareList

@Composable
fun ThirdPartyPage(thirdPartyLibraries: List<ThirdPartyLibrary>) = Page {
  PageChrome.Scrollable(
    header = {
      PageHeader(
        title = PageTitleSpec.Text(trl("Third-Party Software"))
      )
    }
  ) {
    // The libraries are passed through unchanged; the list composable renders every entry.
    ThirdPartySoftwareList(thirdPartyLibraries = thirdPartyLibraries)
  }
}
