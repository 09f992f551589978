/*
 * Hides the service-address dialog without saving anything typed into it.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginHideUrl(private val showUrlState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showUrlState.value = false
    }
}
