/*
 * Confirm action of the approval dialog: closes the dialog and sends an approval review for the
 * stored item.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.WriterViewModel
import com.drarilix.writer.data.ContractItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmApprove(
    private val scope: CoroutineScope,
    private val approveTarget: MutableState<ContractItem?>,
    private val vm: WriterViewModel,
    private val target: ContractItem
) : () -> Unit {
    override fun invoke() {
        // Clearing first closes the dialog at once, while the item stays available through the
        // target field.
        approveTarget.value = null
        scope.launch {
            vm.review(target.id, true, "")
        }
    }
}
