/*
 * Dismisses the approval dialog by clearing its target, sending no review.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.runtime.MutableState
import com.drarilix.writer.data.ContractItem

internal class CancelApprove(
    private val approveTarget: MutableState<ContractItem?>
) : () -> Unit {
    override fun invoke() {
        approveTarget.value = null
    }
}
