/*
 * Renders the contract card for one lazy list row, wiring approve and reject to callbacks that
 * write shared dialog state.
 */
package com.drarilix.writer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drarilix.writer.data.ContractItem

@Composable
fun LazyItemScope.ContractItemContent(
    items: List<ContractItem>,
    index: Int,
    approveTarget: MutableState<ContractItem?>,
    rejectTarget: MutableState<ContractItem?>,
    rejectNote: MutableState<String>
) {
    val item = items[index]
    // Keyed on the item, so the same callback instance survives recompositions until the row's
    // item changes.
    val onApprove = remember(item) {
        SetApproveTarget(item, approveTarget)
    }
    val onReject = remember(item) {
        OpenRejectDialog(item, rejectTarget, rejectNote)
    }
    ContractCard(item, onApprove, onReject)
}
