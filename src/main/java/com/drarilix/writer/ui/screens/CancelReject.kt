/*
 * Dismisses the rejection dialog by clearing its target; the typed note stays in state.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ContractItem

internal class CancelReject(
    private val rejectTarget: MutableState<ContractItem?>
) : () -> Unit {
    override fun invoke() {
        rejectTarget.value = null
    }
}
