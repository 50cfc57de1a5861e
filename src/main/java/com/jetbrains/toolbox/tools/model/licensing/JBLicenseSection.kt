/*
 * Lists the sections of the licenses list view. Each entry pairs a visible header with a longer
 * accessible title, and both are built by trlc from a shared description plus the English text.
 * Declaration order sets each entry's ordinal and the order of entries, so moving an entry changes
 * any ordering derived from them.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trlc

enum class JBLicenseSection(
    val title: LocalizableString,
    val accessibleTitle: LocalizableString
) {
    SUBSCRIPTION(
        trlc(
            "Header of Licenses list view section",
            "Toolbox Subscriptions"
        ),
        trlc(
            "Accessible header of Licenses list view section",
            "List of subscriptions"
        )
    ),
    PRODUCT(
        trlc(
            "Header of Licenses list view section",
            "Products"
        ),
        trlc(
            "Accessible header of Licenses list view section",
            "List of product licenses"
        )
    ),

    SERVICE(
        trlc(
            "Header of Licenses list view section",
            "Services"
        ),
        trlc(
            "Accessible header of Licenses list view section",
            "List of service licenses"
        )
    ),

    /**
     * Holds fallback licenses, shown under the perpetual licenses header.
     */
    FALLBACK(
        trlc(
            "Header of Licenses list view section",
            "Perpetual Licenses"
        ),
        trlc(
            "Accessible header of Licenses list view section",
            "List of perpetual licenses"
        )
    )
}
