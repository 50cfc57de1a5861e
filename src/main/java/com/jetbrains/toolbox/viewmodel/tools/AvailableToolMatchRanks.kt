package com.jetbrains.toolbox.viewmodel.tools

/**
 * What a search filter matched in an available tool; each kind adds 2^rank to the tool's score,
 * so a name match outweighs any number of weaker ones.
 */
enum class AvailableToolMatchRanks(val rank: Int) {
    Default(0),
    Description(1),
    Language(2),
    Name(3),
    OneLetterLanguage(4),
}
