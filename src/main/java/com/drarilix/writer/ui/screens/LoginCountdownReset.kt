/*
 * Restarts the login countdown at 60 and, when a non-null code is passed in, fills the code field
 * with it.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LoginCountdownReset(
    private val countdownState: MutableIntState,
    private val codeState: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(dev: String?) {
        countdownState.intValue = 60
        dev?.let { codeState.value = it }
    }
}
