/*
 * Holds one button's colour and text colour as plain strings.
 */
package com.syvora.game.privacy.entity

data class CancelBtn(
    val color: String,
    val textColor: String
)
