/*
 * Confirm action of the rejection dialog: closes it and sends a rejection review with the entered
 * note.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.ContractItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmReject(
    private val scope: CoroutineScope,
    private val rejectNote: MutableState<String>,
    private val rejectTarget: MutableState<ContractItem?>,
    private val vm: WriterViewModel,
    private val target: ContractItem
) : () -> Unit {
    override fun invoke() {
        // Read before clearing the target; trim turns "  too short " into "too short".
        val note = rejectNote.value.trim()
        rejectTarget.value = null
        scope.launch {
            vm.review(target.id, false, note)
        }
    }
}
