package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn

/**
 * The shipped libraries, one entry each: name and version, then the licence, linked to the
 * library's page when it has one.
 */
@Composable
fun ThirdPartySoftwareList(thirdPartyLibraries: List<ThirdPartyLibrary>) {
    SpacedColumn(getUnit(1.5)) {
        thirdPartyLibraries.forEach { library ->
            Column {
                Text(listOfNotNull(library.name, library.version).joinToString(" "))
                val license = library.license
                if (library.url != null) {
                    Link(license ?: library.url, url = library.url)
                } else if (license != null) {
                    SecondaryText(license)
                }
            }
        }
    }
}
