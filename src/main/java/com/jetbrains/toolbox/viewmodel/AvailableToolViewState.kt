/*
 * Returns the bold HTML heading for supported languages and technologies in seventeen locales,
 * with each locale code given in a trailing comment.
 */
package com.jetbrains.toolbox.viewmodel

/**
 * Builds a new list on every call. The entries are ordered alphabetically by locale code.
 */
fun getSupportedLanguagesPrefixes(): List<String> {
    // Each entry includes the <b> tags, so text must carry the same markup and exact wording to
    // equal one of them.
    return listOf(
        "<b>Падтрымліваюцца наступныя мовы праграмавання і тэхналогіі</b>", // be_BY
        "<b>Поддържани езици и технологии</b>",                    // bg_BG
        "<b>Podporované jazyky a technologie</b>",                  // cs_CZ
        "<b>Unterstützte Sprachen und Technologien</b>",            // de_DE
        "<b>Supported languages and technologies</b>",              // en_GB
        "<b>Lenguajes y tecnologías compatibles</b>",               // es_ES
        "<b>Langages et technologies pris en charge</b>",           // fr_FR
        "<b>Támogatott nyelvek és technológiák</b>",                // hu_HU
        "<b>Linguaggi e tecnologie supportati</b>",                 // it_IT
        "<b>サポート対象の言語とテクノロジー</b>",                                  // ja_JP
        "<b>지원되는 언어 및 기술</b>",                                      // ko_KR
        "<b>Obsługiwane języki i technologie</b>",                  // pl_PL
        "<b>Linguagens e tecnologias suportadas</b>",               // pt_BR
        "<b>Поддерживаемые языки и технологии</b>",                 // ru_RU
        "<b>Мови і технології, що підтримуються</b>",               // uk_UA
        "<b>支持的语言和技术</b>",                                         // zh_CN
        "<b>支援的語言和技術</b>"                                          // zh_TW
    )
}
