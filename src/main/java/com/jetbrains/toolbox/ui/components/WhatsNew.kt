package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.tools.model.WhatsNew
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SimpleHtmlView

/**
 * What a release brings: its notes as HTML, then the link to the full page when the feed gives one.
 */
@Composable
fun WhatsNew(whatsNew: WhatsNew, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(1.unit)) {
        whatsNew.fullHtml?.let { SimpleHtmlView(it) }
        whatsNew.link?.let { Link(it.text, url = it.url) }
    }
}
