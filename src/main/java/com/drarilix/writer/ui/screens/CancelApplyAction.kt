/*
 * Closes the apply-contract dialog by setting its flag to false, and sends no request.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState

internal class CancelApplyAction(
    private val showApply: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showApply.value = false
    }
}
