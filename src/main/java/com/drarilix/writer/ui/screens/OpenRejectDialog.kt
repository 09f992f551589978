/*
 * Click callback that selects an item for rejection in shared state.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ContractItem

internal class OpenRejectDialog(
    private val item: ContractItem,
    private val rejectTarget: MutableState<ContractItem?>,
    private val rejectNote: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        rejectTarget.value = item
        // Clears the note left from an earlier rejection so each dialog opens empty.
        rejectNote.value = ""
    }
}
