/*
 * Holds one button's colour and text colour as plain strings.
 */
package com.syvora.game.privacy.entity

data class AgreeBtn(
    val color: String,
    val textColor: String
)
