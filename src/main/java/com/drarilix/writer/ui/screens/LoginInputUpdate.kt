/*
 * Copies each new text field value into the input state without filtering.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginInputUpdate(private val inputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        inputState.value = it
    }
}
