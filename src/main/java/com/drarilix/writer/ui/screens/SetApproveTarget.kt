/*
 * Click callback storing one contract item in shared state as the item awaiting approval
 * confirmation.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ContractItem

internal class SetApproveTarget(
    private val item: ContractItem,
    private val approveTarget: MutableState<ContractItem?>
) : () -> Unit {
    override fun invoke() {
        approveTarget.value = item
    }
}
