/*
 * Builds a sectioned dropdown for choosing the UI language. Each language is sorted into an
 * internal, community or official bucket and wrapped as a SelectItem, which draws either the
 * caller's selected-value renderer or a checkmark row. The three buckets feed a remembered section
 * builder, which goes to selectItems and then to Select, and the user's choice is reported through
 * onLanguageSelect.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.localize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.SelectItemListBuilder
import org.jetbrains.crystal.selectItems
import views.onboarding.ListItemWithCheckmark

@Composable
fun LanguageSelect(
  languages: List<UILanguage>,
  selectedLanguage: UILanguage,
  onLanguageSelect: (language: UILanguage) -> Unit,
  renderSelectedValue: @Composable (UILanguage?) -> Unit = {
    Text(it!!.title.localize(LocalI18n.current), maxLines = 1, overflow = TextOverflow.Ellipsis)
  },
) {
  val i18n = LocalI18n.current
  val officialLanguages = ArrayList<SelectItem<UILanguage>>()
  val communityLanguages = ArrayList<SelectItem<UILanguage>>()
  val internalLanguages = ArrayList<SelectItem<UILanguage>>()

  // The order of the when branches matters: a language that is both internal and community lands
  // only in the internal bucket, and one that is neither becomes official.
  languages.forEach {
    when {
      it.isInternal() -> internalLanguages.add(
        asSelectItem(
          it, i18n, it == selectedLanguage, renderSelectedValue
        )
      )

      it.isCommunity() -> communityLanguages.add(
        asSelectItem(
          it, i18n, it == selectedLanguage, renderSelectedValue
        )
      )

      else -> officialLanguages.add(asSelectItem(it, i18n, it == selectedLanguage, renderSelectedValue))
    }
  }

  // The three sections always appear in this order (official, community, internal), whatever order
  // the input list has.
  val sectionsBuilder: SelectItemListBuilder.() -> Unit =
    remember(i18n, officialLanguages, communityLanguages, internalLanguages) {
      {
        section(i18n.tr("Language")) { items(officialLanguages) }
        section(i18n.tr("Community translations")) { items(communityLanguages) }
        section(i18n.tr("Internal translations")) { items(internalLanguages) }
      }
    }

  val languagesItems = selectItems(sectionsBuilder)
  Select(
    languagesItems, selectedLanguage,
    Modifier.widthIn(min = getUnit(46)),
    onChange = onLanguageSelect
  )
}

private fun asSelectItem(
  uiLanguage: UILanguage,
  i18n: I18n,
  isCurrent: Boolean,
  renderSelectedValue: @Composable ((UILanguage?) -> Unit)
): SelectItem<UILanguage> {
  // The "by community" suffix goes only into the accessible text; the visible list row shows the
  // plain localized title.
  val displayName = if (uiLanguage.isCommunity()) {
    i18n.tr("{{languageName}} by community", "languageName" to uiLanguage.title.localize(i18n))
  } else {
    uiLanguage.title.localize(i18n)
  }

  return SelectItem(uiLanguage, accessibleContent = displayName,
    content = {
      if (it) {
        renderSelectedValue.invoke(uiLanguage)
      } else {
        LanguageListItem(uiLanguage, isCurrent)
      }
    })
}

@Composable
private fun LanguageListItem(
  language: UILanguage,
  isCurrent: Boolean
) {
  // The title is localized with the current LocalI18n at render time, not with the i18n used for
  // the accessible name.
  ListItemWithCheckmark(language.title.localize(LocalI18n.current), isCurrent)
}
