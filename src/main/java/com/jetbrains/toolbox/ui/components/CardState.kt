package com.jetbrains.toolbox.ui.components

/**
 * CardState indicates visual state of a card.
 * enabled allows for enabling or disabling a card
 * active is used to presenting the card as being pressed
 */
data class CardState(private val enabled: Boolean, val active: Boolean)
