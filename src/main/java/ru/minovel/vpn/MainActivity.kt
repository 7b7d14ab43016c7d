package ru.minovel.vpn

import com.google.android.material.textfield.TextInputEditText

/**
 * Gives an empty string instead of null when the field has no Editable.
 */
private fun TextInputEditText.textValue(): String = text?.toString().orEmpty()
